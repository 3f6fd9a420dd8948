/*
 * Describes a serializable widget that names its view class; createView builds that view
 * reflectively from a Context, initialises it and binds it to this spec.
 */
package app.dialog;

import android.content.Context;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

public abstract class WidgetSpec implements Serializable {
    public abstract Class<? extends WidgetCardView> getViewClass();

    public WidgetCardView createView(Context context) {
        try {
            // The view class must have a public constructor taking only a Context; without one
            // this returns null.
            Constructor<? extends WidgetCardView> constructor = getViewClass().getConstructor(Context.class);
            // init is called before update, so the view is set up before this spec's data is
            // applied.
            WidgetCardView result = constructor.newInstance(context).init();
            Objects.toString(result);
            result.update(this);
            return result;
        } catch (NoSuchMethodException e) {
            // Every reflection failure, including an exception thrown inside the constructor,
            // yields null, so callers have to handle a missing view.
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
        int measureWidth(WidgetCardView widgetView);
    }

    public interface ContextMeasure {
        int measureHeight(Context context);
    }
}
