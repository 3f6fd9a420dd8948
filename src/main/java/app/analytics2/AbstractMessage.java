/*
 * Generic message base; getOptions serializes the message into a byte array of its computed size
 * and returns it wrapped as FieldOptions, turning IOException into an unchecked exception.
 */
package app.analytics2;

import java.io.IOException;
import java.util.logging.Logger;

import text.StringFormatter;

public abstract class AbstractMessage<MessageType extends AbstractMessage<MessageType, BuilderType>,
        BuilderType extends MessageBuilder<MessageType, BuilderType>>
        implements MessageWithOptions {
    public int memoizedSize = 0;

    public int getSerializedSize() {
        throw null;
    }

    void setMemoizedSize(int serializedSize) {
        throw null;
    }

    @Override
    public final FieldOptions getOptions() {
        try {
            FieldOptions fieldOptions;
            GeneratedMessageBase message = (GeneratedMessageBase) this;
            // Array and stream are both bounded by this size, so writeTo must fill it exactly.
            int size = message.computeSerializedSize();
            byte[] result = new byte[size];
            Logger logger = Logging.LOGGER;
            CodedOutputStream2 output = new CodedOutputStream2(result, 0, size);
            message.writeTo(output);
            // Leftover space means writeTo wrote fewer bytes than computed, and a short result is
            // rejected.
            if (output.spaceLeft() != 0) {
                throw new IllegalStateException("Did not write as much data as expected.");
            }
            fieldOptions = new ByteArrayByteString(result);
            return fieldOptions;
        } catch (IOException e) {
            String className = this.getClass().getName();
            // 72 is the length of the fixed text: 12 prefix characters plus 60 suffix characters.
            int capacity = className.length() + 72;
            StringBuilder stringBuilder = new StringBuilder(capacity);

            String errorMessage = StringFormatter.concat(stringBuilder, "Serializing ", className, " to a ByteString threw an IOException (should never happen).");
            throw new RuntimeException(errorMessage, e);
        }
    }
}
