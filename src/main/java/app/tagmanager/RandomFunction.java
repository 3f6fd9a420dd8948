/*
 * Returns a random whole number between a minimum and a maximum argument, defaulting to 0 and
 * 2147483647. Both defaults are used unless both arguments are non-NaN NumberValues that
 * ValueUtils.areComparable accepts.
 */
package app.tagmanager;

import app.cast.media.EvaluationContext;
import util.ValueUtils;

public final class RandomFunction extends AbstractFunction
{
    public static final NumberValue DEFAULT_MIN;
    public static final NumberValue DEFAULT_MAX;
    
    static {
        DEFAULT_MIN = new NumberValue(0.0);
        DEFAULT_MAX = new NumberValue(2.147483647E9);
    }
    
    /**
     * Only NaN is rejected, so infinite values pass this test.
     */
    public static final boolean isFiniteNumber(final Value<?> value) {
        return value instanceof NumberValue && !Double.isNaN(((NumberValue)value).value.doubleValue());
    }
    
    @Override
    public final Value<?> evaluate(final EvaluationContext evaluationContext, final Value<?>... array) {
        final int length = array.length;
        Value<?> source;
        if (length > 0) {
            source = array[0];
        }
        else {
            source = RandomFunction.DEFAULT_MIN;
        }
        Value<?> source2;
        if (length > 1) {
            source2 = array[1];
        }
        else {
            source2 = RandomFunction.DEFAULT_MAX;
        }
        double min = 0.0;
        double max = 2.147483647E9;
        if (isFiniteNumber(source) && isFiniteNumber(source2) && ValueUtils.areComparable(source, source2)) {
            min = ((NumberValue)source).value;
            max = ((NumberValue)source2).value;
        }
        // Math.random is in [0, 1) and the result is rounded, so max can be returned; with min 1
        // and max 3, 2*r+1 rounds to 1, 2 or 3.
        return new NumberValue((double)Math.round((max - min) * Math.random() + min));
    }
}
