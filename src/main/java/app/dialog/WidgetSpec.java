package app.dialog;

import android.content.Context;

import com.alroto.android.starzcommon.util.ui.BaseCardView2;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

/**
 * Serializable description of a card whose view is built reflectively by createView.
 */
public abstract class WidgetSpec implements Serializable {
    public abstract Class<? extends BaseCardView2> getViewClass();

    /**
     * The view class needs a public constructor taking only a Context. Any reflection failure
     * returns null, so callers must handle null. Exceptions thrown by init() or update() are not
     * caught here.
     */
    public BaseCardView2 createView(Context context) {
        try {
            Constructor<? extends BaseCardView2> constructor = getViewClass().getConstructor(Context.class);
            BaseCardView2 result = constructor.newInstance(context).init();
            Objects.toString(result);
            result.update(this);
            return result;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
    }

    public interface ResourceProvider {
        int getWidth();
    }

    public interface ViewMeasure {
        int measureWidth(BaseCardView2 widgetView);
    }

    public interface ContextMeasure {
        int measureHeight(Context context);
    }
}
