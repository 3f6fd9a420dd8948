/*
 * A factory that gives one fixed adapter to a configured type and all its subtypes. For unrelated
 * types, create returns null. The wrapper it returns checks each read result against the requested
 * raw type.
 */
package typeadapters;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import gson.TypeAdapter;
import gson.TypeAdapterFactory;
import app.reflect.TypeToken;

public class TypeHierarchyAdapterFactory implements TypeAdapterFactory {
  public final Class type;
  public final TypeAdapter adapter;

  public TypeHierarchyAdapterFactory(Class type,
      TypeAdapter adapter) {
    this.type = type;
    this.adapter = adapter;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> TypeAdapter<T> create(final Gson context, final TypeToken<T> type) {
    final Class<? super T> rawType = type.rawType;

    // For example, if the factory is registered for Number, a request for Integer passes the check
    // while a request for String gets null.
    if (!this.type.isAssignableFrom(rawType)) {
      return null;
    }

    return new TypeAdapter<T>() {
      @SuppressWarnings("unchecked")
      @Override
      public T read(JsonReader in) throws IOException {
        T result = (T) TypeHierarchyAdapterFactory.this.adapter.read(in);
        // The shared adapter may return any subtype of the registered type. A result that is not
        // an instance of the requested type fails as a syntax error, while null passes unchanged.
        if (result != null && !rawType.isInstance(result)) {
          throw new JsonSyntaxException("Expected a " + rawType.getName()
              + " but was " + result.getClass().getName());
        }
        return result;
      }

      @Override
      public void write(JsonWriter out, T value) throws IOException {
        // Writes go straight to the shared adapter with no type check.
        TypeHierarchyAdapterFactory.this.adapter.write(out, value);
      }
    };
  }

  @Override
  public String toString() {
    return "Factory[typeHierarchy=" + type.getName() + ",adapter=" + adapter + "]";
  }
}
