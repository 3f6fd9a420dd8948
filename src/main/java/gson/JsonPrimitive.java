/*
 * Wraps one non-null JSON boolean, number or string and converts it on request. Numbers compare
 * and hash by value across boxed types: integral types by long value, others by double value. For
 * example, Integer 5 equals Long 5 and hashes the same. A string read as a number is wrapped in
 * LazilyParsedNumber.
 */
package gson;

import java.math.BigInteger;
import java.util.Objects;

import jsoninternal.LazilyParsedNumber;

public final class JsonPrimitive extends JsonElement {
	public final Object value;

	public JsonPrimitive(Boolean bool) {
		Objects.requireNonNull(bool);
		this.value = bool;
	}

	public JsonPrimitive(Number value) {
		Objects.requireNonNull(value);
		this.value = value;
	}

	public JsonPrimitive(String str) {
		Objects.requireNonNull(str);
		this.value = str;
	}

	public static boolean isIntegral(JsonPrimitive primitive) {
		Object obj = primitive.value;
		if (!(obj instanceof Number)) {
			return false;
		}
		Number number = (Number) obj;
		return (number instanceof BigInteger) || (number instanceof Long) || (number instanceof Integer) ||
				(number instanceof Short) || (number instanceof Byte);
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		Class<?> cls = obj.getClass();
		if (JsonPrimitive.class != cls) {
			return false;
		}
		JsonPrimitive primitive = (JsonPrimitive) obj;
		if (this.value == null) {
			return primitive.value == null;
		}
		if (isIntegral(this) && isIntegral(primitive)) {
			return getAsNumber().longValue() == primitive.getAsNumber().longValue();
		} else if (!(value instanceof Number) || !(primitive.value instanceof Number)) {
			return value.equals(primitive.value);
		} else {
			double a = getAsNumber().doubleValue();
			double b = primitive.getAsNumber().doubleValue();
			// Two NaN values count as equal here, unlike ==. For a = b = NaN the test is false, so
			// true is returned.
			if (a != b && (!Double.isNaN(a) || !Double.isNaN(b))) {
				return false;
			}
			return true;
		}
	}

	public final boolean getAsBoolean() {
		Object obj = this.value;
		// Per Boolean.parseBoolean, a string reads true only when it equals "true" ignoring case.
		// A number goes through its string form, so 1 reads false.
		return obj instanceof Boolean ? (Boolean) obj : Boolean.parseBoolean(getAsString());
	}

	public final Number getAsNumber() {
		return value instanceof String ? new LazilyParsedNumber((String) value) : (Number) value;
	}

	public final int hashCode() {
		if (this.value == null) {
			return 31;
		}
		long hashCode;
		if (isIntegral(this)) {
			hashCode = getAsNumber().longValue();
		} else if (!(value instanceof Number)) {
			return value.hashCode();
		} else {
			// Non-integral numbers fold their double bits to an int, the same as Double.hashCode.
			// So Float 2.5 and Double 2.5 hash alike, consistent with equals.
			hashCode = Double.doubleToLongBits(getAsNumber().doubleValue());
		}
		return (int) (hashCode ^ (hashCode >>> 32));
	}

	public final String getAsString() {
		Object obj = this.value;
		if (obj instanceof Number) {
			return getAsNumber().toString();
		} else if (obj instanceof Boolean) {
			return ((Boolean) obj).toString();
		} else {
			return (String) obj;
		}
	}
}
