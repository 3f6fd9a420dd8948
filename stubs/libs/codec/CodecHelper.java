// Stand-in for a Tealium library internal result item (com.tealium:library, not served), under the name the app's code uses.
package codec;

/** One result handed to result listeners: its key and value. */
public class CodecHelper {
    public final String key;
    public final Object value;

    public CodecHelper(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
