/*
 * Supplies the detail screen's gradient background. On each resize it builds a vertical linear
 * gradient through four colour resources at stops 0, 0.25, 0.58 and 1, clamped beyond the ends.
 */
package app.ui;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

import com.lionsgate.norvefen.R;

public class ContentDetailGradientShaderFactory extends ShapeDrawable.ShaderFactory {
    public final ContentDetailFragment fragment;

    public ContentDetailGradientShaderFactory(ContentDetailFragment contentDetailFragment) {
        this.fragment = contentDetailFragment;
    }

    @Override
    public Shader resize(int width, int height) {
        // Both points sit at width / 2 (integer division, so 1081 gives 540), so the colour
        // changes only from top to bottom.
        return new LinearGradient(width / 2, 0, width / 2, height,
                new int[] {
                        fragment.getResources().getColor(R.color.color01_A6),
                        fragment.getResources().getColor(R.color.color01_33),
                        fragment.getResources().getColor(R.color.color01_D2),
                        fragment.getResources().getColor(R.color.color01)
                },
                new float[] { .0f, .25f, .58f, 1f },
                Shader.TileMode.CLAMP);
    }
}
