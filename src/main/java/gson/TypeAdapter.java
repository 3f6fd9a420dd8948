/*
 * Declares reading a T from a JsonReader and writing one to a JsonWriter; either may throw
 * IOException.
 */
package gson;

import java.io.IOException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * basic implementation of data mapping
 */
public abstract class TypeAdapter<T> {
	public abstract T read(JsonReader reader) throws IOException;

	public abstract void write(JsonWriter writer, T value) throws IOException;
}
