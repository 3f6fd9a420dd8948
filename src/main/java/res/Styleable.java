package res;

import com.lionsgate.norvefen.R;

/**
 * Shrinker-made holder of the styleable attribute sets the app's views read.
 */
public final class Styleable {
    /** ProgressSurfaceView: duration, inset, stroke, tint (colour at index 3). */
    public static final int[] progressSurfaceView = R.styleable.ProgressSurfaceView;

    private Styleable() {
    }
}
