package gson;

import app.reflect.TypeToken;

import com.google.gson.Gson;

/**
 * Creates type adapters for a given type
 */
public interface TypeAdapterFactory {
	<T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
