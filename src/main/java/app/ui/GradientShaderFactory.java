/*
 * Builds a vertical linear gradient shader, sized to the drawable, for a ShapeDrawable owned by a
 * BaseDetailFragment.
 */
package app.ui;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

import com.lionsgate.norvefen.R;

public class GradientShaderFactory extends ShapeDrawable.ShaderFactory {
    public final BaseDetailFragment owner;

    public GradientShaderFactory(BaseDetailFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public Shader resize(int width, int height) {
        // Integer division: a width of 101 centres the line at x = 50. The gradient runs top to
        // bottom through four colors at stops 0, 0.25, 0.58 and 1, with CLAMP extending the end
        // colors.
        float x = width / 2;
        float y = height;
        LinearGradient linearGradient = new LinearGradient(x, 0, x, y, new int[]{
                owner.getResources().getColor(R.color.color01_A6),
                owner.getResources().getColor(R.color.color01_33),
                owner.getResources().getColor(R.color.color01_D2),
                owner.getResources().getColor(R.color.color01)
        }, new float[]{
                0f, 0.25f, 0.58f, 1f
        }, Shader.TileMode.CLAMP);
        return linearGradient;
    }
}
