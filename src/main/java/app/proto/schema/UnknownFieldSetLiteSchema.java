/*
 * Handles the unknown fields of lite protobuf messages, which UnknownFieldSetLite keeps as
 * parallel arrays of tags and values. The methods read and replace a message's set, mark it
 * immutable, merge two sets, compute a serialized size cached in the set, and pass each entry to a
 * writer.
 */
package app.proto.schema;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.CodedOutputStreamWriter;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.UnknownFieldSchema;
import com.google.protobuf.UnknownFieldSetLite;
import com.google.protobuf.Writer;

import java.io.IOException;
import java.util.Arrays;

/**
 * Schema for {@link UnknownFieldSetLite}.
 */
public class UnknownFieldSetLiteSchema extends UnknownFieldSchema {

    @Override
    public Object a(Object message) {
        return ((GeneratedMessageLite) message).unknownFields;
    }

    @Override
    public int b(Object unknowns) {
        return ((UnknownFieldSetLite) unknowns).a();
    }

    @Override
    public int c(Object unknowns) {
        UnknownFieldSetLite fields = (UnknownFieldSetLite) unknowns;
        // A memoizedSerializedSize of -1 means not yet computed; the sum is stored back so later
        // calls return it directly.
        int size = fields.memoizedSerializedSize;
        if (size == -1) {
            size = 0;
            for (int i = 0; i < fields.count; i++) {
                // The low three bits of a protobuf tag hold the wire type, so shifting them off
                // gives the field number: tag 26 yields field 3.
                int fieldNumber = fields.tags[i] >>> 3;
                ByteString value = (ByteString) fields.objects[i];
                // size of each entry written as a message set item
                int groupTagsSize = CodedOutputStream.l0(1) * 2;
                int typeIdSize = CodedOutputStream.m0(2, fieldNumber) + groupTagsSize;
                size += CodedOutputStream.P(3, value) + typeIdSize;
            }
            fields.memoizedSerializedSize = size;
        }
        return size;
    }

    @Override
    public void d(Object message) {
        ((GeneratedMessageLite) message).unknownFields.isMutable = false;
    }

    @Override
    public Object e(Object first, Object second) {
        UnknownFieldSetLite merged = (UnknownFieldSetLite) first;
        UnknownFieldSetLite other = (UnknownFieldSetLite) second;
        // Merging in the empty default set returns first unchanged; otherwise a new set is built
        // from copies, leaving both inputs as they were.
        if (!other.equals(UnknownFieldSetLite.DEFAULT_INSTANCE)) {
            int count = merged.count + other.count;
            int[] tags = Arrays.copyOf(merged.tags, count);
            // Entries of second follow those of first: with 2 and 3 entries, the 5-entry result
            // holds second's at indices 2 to 4.
            System.arraycopy(other.tags, 0, tags, merged.count, other.count);
            Object[] objects = Arrays.copyOf(merged.objects, count);
            System.arraycopy(other.objects, 0, objects, merged.count, other.count);
            merged = new UnknownFieldSetLite(count, tags, objects, true);
        }
        return merged;
    }

    @Override
    public void f(Object message, Object fields) {
        ((GeneratedMessageLite) message).unknownFields = (UnknownFieldSetLite) fields;
    }

    @Override
    public void g(Object unknowns, Writer writer) throws IOException {
        UnknownFieldSetLite fields = (UnknownFieldSetLite) unknowns;
        for (int i = 0; i < fields.count; i++) {
            // As in the size sum, only the field number of each tag is passed on, not its wire
            // type.
            int fieldNumber = fields.tags[i] >>> 3;
            Object value = fields.objects[i];
            ((CodedOutputStreamWriter) writer).e(fieldNumber, value);
        }
    }

    @Override
    public void h(Object unknowns, Writer writer) throws IOException {
        ((UnknownFieldSetLite) unknowns).c(writer);
    }

}
