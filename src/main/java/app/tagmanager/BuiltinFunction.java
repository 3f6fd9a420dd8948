/*
 * Implements several built-in operations behind one evaluate method, chosen by the operation code
 * fixed at construction. Code 0 URL-decodes text, 1 pops a list, 2 splices a list in place, 3
 * tests inequality, 4 builds a map from key/value pairs and 5 returns the first regex match. Any
 * other code joins a list, map or single value into one string, with optional URL or backslash
 * encoding. decodeUrlComponent and parsePercentByte serve code 0, and encodeValue and
 * addCharsToSet serve the join.
 */
package app.tagmanager;

import checks.Checks;
import app.cast.media.EvaluationContext;
import util.ValueUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BuiltinFunction extends AbstractFunction {
    /**
     * Codes 0 to 5 have their own cases in evaluate, and every other value takes the default join
     * branch.
     */
    public final int operation;

    public BuiltinFunction(int operation) {
        this.operation = operation;
    }

    // Decodes percent-escapes, leaving those that decode to a character in reserved as they are.
    public static String decodeUrlComponent(final String s, final String reserved) throws UnsupportedEncodingException {
        final Charset charset = Charset.forName("UTF-8");
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            final char c = s.charAt(i);
            if (c != '%') {
                sb.append(c);
                ++i;
                continue;
            }
            // parsePercentByte throws if fewer than three characters remain or the two digits are
            // not hex, so a trailing "%" or "%G1" fails the whole decode.
            final byte percentByte = parsePercentByte(s, i);
            int j = i + 3;
            // A single ASCII byte: with '/' reserved, "%2F" is copied as "%2F", while "%41"
            // becomes "A".
            if ((percentByte & 0x80) == 0x0) {
                if (reserved.indexOf(percentByte) == -1) {
                    sb.append((char)percentByte);
                }
                else {
                    sb.append(s.substring(j - 3, j));
                }
            }
            else {
                // Leading one bits give the length of the UTF-8 sequence.
                int byteCount = 0;
                // Counts the leading one bits of the lead byte, for example 0xC3 gives 2 and 0xE2
                // gives 3.
                while ((percentByte << byteCount & 0x80) != 0x0) {
                    ++byteCount;
                }
                // A count of 1 is a continuation byte in lead position, so both it and counts over
                // 4 are rejected.
                if (byteCount < 2 || byteCount > 4) {
                    throw new UnsupportedEncodingException();
                }
                final byte[] bytes = new byte[byteCount];
                bytes[0] = percentByte;
                for (int k = 1; k < byteCount; ++k) {
                    final byte nextByte = parsePercentByte(s, j);
                    j += 3;
                    // Each further byte must be a continuation byte of the form 10xxxxxx, taken
                    // from the next "%XX" escape.
                    if ((nextByte & 0xC0) != 0x80) {
                        throw new UnsupportedEncodingException();
                    }
                    bytes[k] = nextByte;
                }
                final CharBuffer decoded = charset.decode(ByteBuffer.wrap(bytes));
                // When the sequence decodes to one reserved character, all of its original escapes
                // from i to j are copied unchanged.
                if (decoded.length() == 1 && reserved.indexOf(decoded.charAt(0)) != -1) {
                    sb.append(s.substring(i, j));
                }
                else {
                    sb.append(decoded);
                }
            }
            // j has already moved past every escape consumed for this character.
            i = j;
        }
        return sb.toString();
    }

    public static final void addCharsToSet(final Set<Character> set, final String s) {
        for (int i = 0; i < s.length(); ++i) {
            set.add(s.charAt(i));
        }
    }

    /**
     * Reads exactly one "%XX" escape starting at index n.
     */
    public static byte parsePercentByte(final String s, final int n) throws UnsupportedEncodingException {
        final int end = n + 3;
        if (end > s.length() || s.charAt(n) != '%') {
            throw new UnsupportedEncodingException();
        }
        final String hex = s.substring(n + 1, end);
        // Integer.parseInt accepts a leading sign, so "+F" would parse as 15 without this check.
        if (hex.charAt(0) == '+' || hex.charAt(0) == '-') {
            throw new UnsupportedEncodingException();
        }
        try {
            // Values from 0x80 to 0xFF become negative bytes, which is why callers test bits with
            // masks.
            return (byte)Integer.parseInt(hex, 16);
        }
        catch (NumberFormatException ex) {
            throw new UnsupportedEncodingException();
        }
    }

    // mode 1: URL encoding, mode 2: backslash escaping of the characters in set, otherwise unchanged.
    public static final String encodeValue(String s, final int mode, final Set<Character> set) {
        if (mode != 1) {
            if (mode == 2) {
                // Backslashes are doubled before the set characters are escaped, so the added
                // escapes are not doubled again; with set {','}, "a\,b" becomes "a\\\,b".
                s = s.replace("\\", "\\\\");
                for (final Character c : set) {
                    s = s.replace(c.toString(), "\\".concat(String.valueOf(c)));
                }
                return s;
            }
            return s;
        }
        try {
            // URLEncoder writes a space as '+', and a literal '+' is already written as "%2B", so
            // replacing '+' turns only spaces into "%20".
            s = URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20");
            return s;
        }
        catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported by the Java platform, so this branch returns the input
            // unencoded only if encode throws anyway.
            return s;
        }
    }

    @Override
    public final Value evaluate(final EvaluationContext evaluationContext, final Value... array) {
        switch (this.operation) {
            default: {
                // Arguments are the value, the encoding name, the item separator and the key/value
                // separator, and only the value is required.
                final int length = array.length;
                Checks.checkArgument(length > 0);
                final Value value = array[0];
                Value encodingArg;
                if (length > 1) {
                    encodingArg = array[1];
                }
                else {
                    encodingArg = ConstantValue.NULL;
                }
                String separator;
                // A missing or NULL item separator becomes "" and a missing or NULL key/value
                // separator becomes "=".
                if (length > 2 && array[2] != ConstantValue.NULL) {
                    separator = ValueUtils.asString(array[2]);
                }
                else {
                    separator = "";
                }
                String keyValueSeparator;
                if (length > 3 && array[3] != ConstantValue.NULL) {
                    keyValueSeparator = ValueUtils.asString(array[3]);
                }
                else {
                    keyValueSeparator = "=";
                }
                int mode = 2;
                HashSet<Character> set = null;
                // A null encoding leaves text unchanged. Any encoding other than "url" or
                // "backslash" yields an empty string.
                if (encodingArg != ConstantValue.NULL) {
                    Checks.checkArgument(encodingArg instanceof StringValue);
                    if ("url".equals(((StringValue)encodingArg).value)) {
                        mode = 1;
                    }
                    else {
                        if (!"backslash".equals(((StringValue)encodingArg).value)) {
                            return new StringValue("");
                        }
                        // Every character of both separators is escaped except backslash, which
                        // encodeValue already doubles on its own.
                        set = new HashSet<Character>();
                        addCharsToSet(set, separator);
                        addCharsToSet(set, keyValueSeparator);
                        set.remove('\\');
                    }
                }
                else {
                    mode = 0;
                }
                boolean first = true;
                final StringBuilder sb = new StringBuilder();
                // List items are joined by the separator; for example ["a b", "c"] with "url" and
                // "," gives "a%20b,c".
                if (value instanceof ListValue) {
                    for (final Value item : ((ListValue)value).values) {
                        if (!first) {
                            sb.append(separator);
                        }
                        sb.append(encodeValue(ValueUtils.asString(item), mode, set));
                        first = false;
                    }
                }
                else if (value instanceof MapValue) {
                    final Map map = ((MapValue)value).map;
                    // Entries come out in the map's own iteration order, each written as key,
                    // key/value separator, then value, all encoded the same way.
                    for (final String key : (Set<String>) map.keySet()) {
                        if (!first) {
                            sb.append(separator);
                        }
                        final String entryString = ValueUtils.asString((Value) map.get(key));
                        sb.append(encodeValue(key, mode, set));
                        sb.append(keyValueSeparator);
                        sb.append(encodeValue(entryString, mode, set));
                        first = false;
                    }
                }
                else {
                    sb.append(encodeValue(ValueUtils.asString(value), mode, set));
                }
                return new StringValue(sb.toString());
            }
            case 5: {
                final int length = array.length;
                Checks.checkArgument(length == 1 || length == 2);
                Checks.checkArgument(array[0] instanceof StringValue);
                final String input = ((StringValue)array[0]).value;
                // With no second argument the pattern is empty, which matches at index 0, so any
                // input yields a list holding "".
                final Matcher matcher = Pattern.compile(length >= 2 ? ValueUtils.asString(array[1]) : "").matcher(input);
                Value result;
                // Only the whole first match is returned, not its groups, and no match gives
                // UNDEFINED.
                if (matcher.find()) {
                    final ArrayList list = new ArrayList<>();
                    list.add(new StringValue(matcher.group()));
                    result = new ListValue(list);
                }
                else {
                    result = ConstantValue.UNDEFINED;
                }
                return result;
            }
            case 4: {
                final HashMap map = new HashMap<>();
                int j = 0;
                // Arguments are read as key, value pairs; an odd trailing argument is ignored, and
                // a repeated key keeps its last value.
                while (j < array.length - 1) {
                    final String key = ValueUtils.asString(array[j]);
                    final Value entryValue = array[j + 1];
                    // Of the ConstantValue instances, only UNDEFINED and NULL may be stored as
                    // entry values.
                    if (entryValue instanceof ConstantValue && entryValue != ConstantValue.UNDEFINED && entryValue != ConstantValue.NULL) {
                        throw new IllegalStateException("Illegal InternalType found in CreateObject.");
                    }
                    map.put(key, entryValue);
                    j += 2;
                }
                return new MapValue(map);
            }
            case 3: {
                Checks.checkArgument(array.length == 2);
                // The result is the inverse of ValueUtils.isEqual on the two arguments.
                return new BooleanValue(!ValueUtils.isEqual(array[1], array[0]));
            }
            case 2: {
                Objects.requireNonNull(array, "null reference");
                Checks.checkArgument(array.length >= 3);
                Checks.checkArgument(array[0] instanceof ListValue);
                final ListValue list = (ListValue)array[0];
                final int startArg = (int)ValueUtils.asNumber(array[1]);
                int start;
                // A negative start counts from the end and is clamped to 0, and a large start is
                // clamped to the size: with size 5, -2 gives 3 and 9 gives 5.
                if (startArg < 0) {
                    start = Math.max(list.values.size() + startArg, 0);
                }
                else {
                    start = Math.min(startArg, list.values.size());
                }
                // A negative delete count becomes 0, and end stops at the list size: with size 5,
                // start 3 and count 10, end is 5 and two items are removed.
                final int deleteCount = Math.max(0, (int)ValueUtils.asNumber(array[2]));
                final int end = Math.min(deleteCount, list.values.size() - start) + start;
                // The removed items are copied before clear because subList is a view of the same
                // list.
                final ArrayList removed = new ArrayList<>(list.values.subList(start, end));
                list.values.subList(start, end).clear();
                final ArrayList inserted = new ArrayList<>();
                for (int l = 3; l < array.length; ++l) {
                    inserted.add(array[l]);
                }
                // New items go in at start in argument order, the list argument is changed in
                // place and only the removed items are returned.
                list.values.addAll(start, inserted);
                return new ListValue(removed);
            }
            case 1: {
                Objects.requireNonNull(array, "null reference");
                Checks.checkArgument(array.length == 1);
                Checks.checkArgument(array[0] instanceof ListValue);
                final List collection = ((ListValue)array[0]).values;
                Value last = ConstantValue.NULL;
                // An empty list returns NULL and is left unchanged; otherwise its last element is
                // removed and returned.
                if (!collection.isEmpty()) {
                    last = (Value) collection.remove(collection.size() - 1);
                }
                return last;
            }
            case 0: {
                Value input;
                // No argument decodes the string form of NULL, but an explicit null element
                // throws.
                if (array.length > 0) {
                    input = array[0];
                    if (input == null) {
                        throw new NullPointerException("null reference");
                    }
                }
                else {
                    input = ConstantValue.NULL;
                }
                try {
                    // The reserved characters stay escaped, and any malformed escape makes the
                    // result NULL.
                    return new StringValue(decodeUrlComponent(ValueUtils.asString(input), "#;/?:@&=+$,"));
                }
                catch (UnsupportedEncodingException ex) {
                    return ConstantValue.NULL;
                }
            }
        }
    }
}
