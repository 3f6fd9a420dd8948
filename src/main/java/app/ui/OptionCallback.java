package app.ui;

/**
 * Receives the outcome of a choice the user either confirms or cancels.
 */
public interface OptionCallback {
    void onConfirm();
    void onCancel();
}
