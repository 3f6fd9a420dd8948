package handler;

/**
 * A screen part that handles the back key itself. It returns true when it consumed the press.
 */
public interface BackPressHandler {
    boolean onBackPressed();
}
