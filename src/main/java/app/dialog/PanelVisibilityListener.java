package app.dialog;

/**
 * Pair of callbacks for the shown and hidden states.
 */
public interface PanelVisibilityListener {
    void onShown();
    void onHidden();
}
