package app.ui;

/**
 * Host of the browse pages: told once the user has scrolled a page down, and told on logout.
 */
public interface OptionCallback {
    void onUserScroll();
    void onCancel();
}
