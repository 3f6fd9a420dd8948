package app.analytics2;

public interface DefaultInstanceOwner {
    /**
     * Get the default instance of the message for the corresponding {@link DefaultInstanceOwner} interface's
     * implementing class.
     */
    MessageWithOptions getDefaultInstance();
}
