package app.content;

/**
 * The terms of service document as the server returns it.
 */
public class TermsOfService {
    public String text;

    @Override
    public String toString() {
        return "TermsOfService[" + (text == null ? 0 : text.length()) + "]";
    }
}
