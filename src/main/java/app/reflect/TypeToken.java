/*
 * Captures a generic type at runtime, either from the type argument that a subclass fixes in its
 * superclass declaration or from a Type passed in directly. Both constructors canonicalize the
 * type with Gson's internal type helpers, derive its raw class and cache its hash code. Equality,
 * hashing and the text form all work on that canonical type, so two tokens built for the same
 * generic type compare equal.
 */
package app.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import com.google.gson.internal.$Gson$Types;

public class TypeToken<T> {
    public final int hash;
    public final Type type;
    public final Class<? super T> rawType;

    @SuppressWarnings("unchecked")
    public TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        // Only a subclass written with a concrete type argument, such as new
        // TypeToken<List<String>>() {}, has a parameterized superclass; a raw subclass reaches
        // this branch and fails.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        this.type = $Gson$Types.canonicalize(
                parameterized.getActualTypeArguments()[0]);
        this.rawType =
                (Class<? super T>) $Gson$Types.getRawType(type);
        this.hash = type.hashCode();
    }

    @SuppressWarnings("unchecked")
    public TypeToken(Type type) {
        this.type = $Gson$Types.canonicalize(Objects.requireNonNull(type));
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    @Override public final boolean equals(Object o) {
        // Types are compared structurally by the Gson helper, not by identity, so two separately
        // built tokens for the same type are equal.
        return o instanceof TypeToken<?>
                && $Gson$Types.equals(type, ((TypeToken<?>)o).type);
    }

    @Override public final int hashCode() {
        return this.hash;
    }

    @Override public final String toString() {
        return $Gson$Types.typeToString(type);
    }
}
