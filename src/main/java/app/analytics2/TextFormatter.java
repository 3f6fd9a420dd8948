/*
 * Renders a message as indented text by reflection. printMessage collects the class's own
 * no-argument getters, visits them in sorted name order, turns each into a snake_case field name,
 * skips unset or default values, and passes the rest to printField. printField writes a newline,
 * the indent and the name, then a form chosen by the value's type. Nested messages recurse through
 * printMessage two spaces deeper, and lists and maps expand into repeated entries.
 */
package app.analytics2;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import encoding.Base64Encoder;

public final class TextFormatter {
    public static final void printField(StringBuilder sb, int indent, String name, Object obj) {
        // Lists and maps are tested first, so each element repeats the same field name; an empty
        // one prints nothing, and nested lists flatten.
        if (obj instanceof List) {
            for (Object element : (List) obj) {
                TextFormatter.printField(sb, indent, name, element);
            }
            return;
        }
        // Each map entry is passed back in as a Map.Entry, which prints as a block with key and
        // value two spaces deeper.
        if (obj instanceof Map) {
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                TextFormatter.printField(sb, indent, name, entry);
            }
            return;
        }
        sb.append('\n');
        int spaces = 0;
        for (int i = 0; i < indent; ++i) {
            sb.append(' ');
        }
        sb.append(name);
        // Strings and FieldOptions are printed quoted after Base64Encoder encoding; strings are
        // first turned into bytes with CharsetConstants.CHARSET.
        if (obj instanceof String) {
            sb.append(": \"");
            String text = (String) obj;
            sb.append(Base64Encoder.encode(new ByteArrayByteString(text.getBytes(CharsetConstants.CHARSET))));
            sb.append('\"');
            return;
        }
        if (obj instanceof FieldOptions) {
            sb.append(": \"");
            sb.append(Base64Encoder.encode((FieldOptions) obj));
            sb.append('\"');
            return;
        }
        if (obj instanceof GeneratedMessageBase) {
            sb.append(" {");
            TextFormatter.printMessage((GeneratedMessageBase) obj, sb, indent + 2);
            sb.append("\n");
            // spaces, still 0 here, counts out the indent so the closing brace lines up under the
            // field name.
            for (; spaces < indent; ++spaces) {
                sb.append(' ');
            }
            sb.append("}");
            return;
        }
        if (obj instanceof Map.Entry) {
            sb.append(" {");
            Map.Entry entry = (Map.Entry) obj;
            int childIndent = indent + 2;
            // Map keys and values go through printField, so message values print as nested blocks.
            TextFormatter.printField(sb, childIndent, "key", entry.getKey());
            TextFormatter.printField(sb, childIndent, "value", entry.getValue());
            sb.append("\n");
            for (; spaces < indent; ++spaces) {
                sb.append(' ');
            }
            sb.append("}");
            return;
        }
        // Anything else prints via toString; a null value reaches here and throws
        // NullPointerException.
        sb.append(": ");
        sb.append(obj.toString());
    }

    /**
     * Puts an underscore before every uppercase letter and lowercases it: userId becomes user_id,
     * a leading capital turns Foo into _foo, and URL gives _u_r_l.
     */
    public static final String toSnakeCase(String camelCase) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < camelCase.length(); ++i) {
            char c = camelCase.charAt(i);
            if (Character.isUpperCase(c)) {
                stringBuilder.append("_");
            }
            stringBuilder.append(Character.toLowerCase(c));
        }
        return stringBuilder.toString();
    }

    public static void printMessage(MessageWithOptions messageWithOptions, StringBuilder stringBuilder, int indent) {
        HashMap getters = new HashMap<>();
        HashMap methods = new HashMap<>();
        TreeSet getterNames = new TreeSet<>();
        // getDeclaredMethods covers only this class, not inherited methods, and returns them in no
        // set order, hence the TreeSet. Overloads overwrite each other in methods, so the setter
        // check needs only one method with that name.
        for (Method method : messageWithOptions.getClass().getDeclaredMethods()) {
            methods.put(method.getName(), method);
            if (method.getParameterTypes().length == 0) {
                getters.put(method.getName(), method);
                if (method.getName().startsWith("get")) {
                    getterNames.add(method.getName());
                }
            }
        }
        for (String getterName : (TreeSet<String>) getterNames) {
            String suffix = getterName.startsWith("get") ? getterName.substring(3) : getterName;
            // Repeated fields: getItemsList drops get and List to give items. A getter returning
            // exactly List is passed to printField and handled no further; otherwise it falls
            // through to the general rules.
            if (suffix.endsWith("List") && !suffix.endsWith("OrBuilderList") && !suffix.equals("List")) {
                String first = String.valueOf(suffix.substring(0, 1).toLowerCase());
                String rest = String.valueOf(suffix.substring(1, suffix.length() - 4));
                // A bare getXList gives an empty rest, so the name is just x.
                String fieldName = rest.length() != 0 ? first.concat(rest) : new String(first);
                Method method = (Method) getters.get(getterName);
                if (method != null && method.getReturnType().equals(List.class)) {
                    TextFormatter.printField(stringBuilder, indent, TextFormatter.toSnakeCase(fieldName), GeneratedMessageBase.invokeMethod(method, messageWithOptions));
                    continue;
                }
            }
            if (suffix.endsWith("Map") && !suffix.equals("Map")) {
                String first = String.valueOf(suffix.substring(0, 1).toLowerCase());
                String rest = String.valueOf(suffix.substring(1, suffix.length() - 3));
                String fieldName = rest.length() != 0 ? first.concat(rest) : new String(first);
                Method method = (Method) getters.get(getterName);
                // Map fields, for example getLabelsMap giving labels, additionally need the getter
                // to be public and not deprecated.
                if (method != null && method.getReturnType().equals(Map.class)
                        && !method.isAnnotationPresent(Deprecated.class) && Modifier.isPublic(method.getModifiers())) {
                    TextFormatter.printField(stringBuilder, indent, TextFormatter.toSnakeCase(fieldName), GeneratedMessageBase.invokeMethod(method, messageWithOptions));
                    continue;
                }
            }
            // only fields that also have a setter are printed
            if ((Method) methods.get(suffix.length() != 0 ? "set".concat(suffix) : new String("set")) == null) continue;
            // getNameBytes is skipped when getName exists, so a string field is not printed twice.
            if (suffix.endsWith("Bytes")) {
                String base = String.valueOf(suffix.substring(0, suffix.length() - 5));
                if (getters.containsKey(base.length() != 0 ? "get".concat(base) : new String("get"))) continue;
            }
            String first = String.valueOf(suffix.substring(0, 1).toLowerCase());
            String rest = String.valueOf(suffix.substring(1));
            String fieldName = rest.length() != 0 ? first.concat(rest) : new String(first);
            Method getter = (Method) getters.get(suffix.length() != 0 ? "get".concat(suffix) : new String("get"));
            // A has-method, when present, decides presence and must return a Boolean.
            Method hasMethod = (Method) getters.get(suffix.length() != 0 ? "has".concat(suffix) : new String("has"));
            if (getter == null) continue;
            Object result = GeneratedMessageBase.invokeMethod(getter, messageWithOptions);
            if (hasMethod == null) {
                // without a has-method, default values are skipped
                if (result instanceof Boolean) {
                    if (!((Boolean) result).booleanValue()) continue;
                } else if (result instanceof Integer) {
                    if (((Integer) result).intValue() == 0) continue;
                } else if (result instanceof Float) {
                    // Raw bits make only +0.0 count as default; -0.0 and NaN are printed.
                    if (Float.floatToRawIntBits(((Float) result).floatValue()) == 0) continue;
                } else if (result instanceof Double) {
                    if (Double.doubleToRawLongBits(((Double) result).doubleValue()) == 0L) continue;
                } else if (result instanceof String) {
                    if (result.equals("")) continue;
                } else if (result instanceof FieldOptions) {
                    if (result.equals(FieldOptions.EMPTY)) continue;
                } else if (result instanceof MessageWithOptions ? result == ((MessageWithOptions) result).getDefaultInstance()
                        : result instanceof Enum && ((Enum) result).ordinal() == 0) {
                    // Reached for a nested message that is its own default instance by identity,
                    // or for an enum at ordinal 0.
                    continue;
                }
            } else if (!((Boolean) GeneratedMessageBase.invokeMethod(hasMethod, messageWithOptions)).booleanValue()) continue;
            TextFormatter.printField(stringBuilder, indent, TextFormatter.toSnakeCase(fieldName), result);
        }
        if (messageWithOptions instanceof ExtendableMessage) {
            ExtendableMessage extendableMessage = (ExtendableMessage) messageWithOptions;
            throw null;
        }
        GeneratedMessageBase generatedMessage = (GeneratedMessageBase) messageWithOptions;
    }
}
