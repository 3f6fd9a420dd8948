/*
 * Names page groups by a value string; two of the values contain spaces rather than underscores,
 * so they differ from the constant names.
 */
package app.analytics;

public enum PageGroup {
    welcome("welcome"),
    no_pay_modal("no_pay_modal"),
    cancelled_lapsed_modal("cancelled_lapsed_modal"),
    are_you_still_watching("are you still watching"),
    playback_errors("playback errors");

    public final String value;

    private PageGroup(String value) {
        this.value = value;
    }
 }
