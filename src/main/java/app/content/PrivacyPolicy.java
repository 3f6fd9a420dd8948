package app.content;

/**
 * The privacy policy document as the server returns it.
 */
public class PrivacyPolicy {
    public String text;

    @Override
    public String toString() {
        return "PrivacyPolicy[" + (text == null ? 0 : text.length()) + "]";
    }
}
