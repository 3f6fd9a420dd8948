/*
 * An empty final subclass of ErrorDialogBase with no added members.
 */
package signin.internal;

public final class ErrorDialogFragment extends ErrorDialogBase {
}
