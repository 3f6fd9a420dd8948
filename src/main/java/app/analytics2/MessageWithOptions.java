/*
 * Adds accessors for a count, a MessageBuilder and FieldOptions to DefaultInstanceOwner.
 */
package app.analytics2;

public interface MessageWithOptions extends DefaultInstanceOwner {
     int getCount();
      MessageBuilder getMetadata();

      FieldOptions getOptions();
}
