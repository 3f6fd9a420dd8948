/*
 * Declares a callback that turns a T into a Gson JsonElement, given the declared type and a
 * context for nested values.
 */
package gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
	/**
	 * @return serialized representation of src
	 */
	JsonElement serialize(T src, Type t, JsonSerializationContext context);
}
