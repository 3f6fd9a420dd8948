package gson;

import app.reflect.TypeToken;

/**
 * Creates type adapters for a given type
 */
public interface TypeAdapterFactory {
	<T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
