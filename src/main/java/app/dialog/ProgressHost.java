package app.dialog;

/**
 * An activity that shows a progress indicator for the form fragments it hosts.
 */
public interface ProgressHost {
    void showProgress();

    void hideProgress();
}
