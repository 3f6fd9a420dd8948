/*
 * Wraps another adapter so that JSON null reads as a Java null and a null value writes as JSON
 * null. Non-null values go to the delegate.
 */
package gson;

import java.io.IOException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * make it null safe
 */
public class NullSafeTypeAdapter extends TypeAdapter<Object> {
	public final TypeAdapter delegate;

	public NullSafeTypeAdapter(TypeAdapter delegate) {
		this.delegate = delegate;
	}

	@Override
	public Object read(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			// Consumes the null token so the reader moves past it.
			reader.nextNull();
			return null;
		} else {
			return delegate.read(reader);
		}
	}

	@Override
	public void write(JsonWriter out, Object value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else delegate.write(out, value);
	}
}
