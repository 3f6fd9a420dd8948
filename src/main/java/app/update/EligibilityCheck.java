/*
 * A one-method interface giving a yes-or-no eligibility answer without arguments.
 */
package app.update;

public interface EligibilityCheck {
    boolean isEligible();
}
