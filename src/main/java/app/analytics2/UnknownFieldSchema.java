/*
 * Field schema for the unknown-field data kept on GeneratedMessageBase. It reads and replaces a
 * message's unknownFields reference and reports that data's memoized size.
 */
package app.analytics2;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public final class UnknownFieldSchema extends FieldSchema {
    @Override
    public final int getSizeOrZero(Object obj) {
        UnknownFieldData unknownFieldData = (UnknownFieldData) obj;
        int size = unknownFieldData.memoizedSerializedSize;
        // -1 means the size has not been computed yet
        if (size == -1) {
            size = 0;
            unknownFieldData.memoizedSerializedSize = 0;
        }
        return size;
    }
    @Override
    public final int getSize(Object obj) {
        UnknownFieldData unknownFieldData = (UnknownFieldData) obj;
        int size = unknownFieldData.memoizedSerializedSize;
        if (size == -1) {
            size = 0;
            unknownFieldData.memoizedSerializedSize = 0;
        }
        return size;
    }
    @Override
    public final Object getFields(Object obj) {
        return ((GeneratedMessageBase) obj).unknownFields;
    }
    @Override
    public final Object mergeFields(Object lhs, Object rhs) {

        UnknownFieldData empty = UnknownFieldData.EMPTY_INSTANCE;
        UnknownFieldData other = (UnknownFieldData) rhs;
        // An rhs equal to the shared empty instance returns lhs itself with no allocation. A null
        // rhs throws NullPointerException here.
        if (other.equals(empty)) {
            return lhs;
        }

        UnknownFieldData fieldData = (UnknownFieldData) lhs;
        // Past that check a null lhs is rejected. The result is a new object built from freshly
        // allocated arrays, so neither input is changed.
        Objects.requireNonNull(fieldData);
        Objects.requireNonNull(other);
        int[] mergedTags = Arrays.copyOf(fieldData.tags, 0);
        System.arraycopy(other.tags, 0, mergedTags, 0, 0);
        Object[] mergedValues = Arrays.copyOf(fieldData.values, 0);
        System.arraycopy(other.values, 0, mergedValues, 0, 0);
        return new UnknownFieldData(mergedTags, mergedValues);
    }
    @Override
    public final void clearFields(Object obj) {
        // The unknown field data is only read, not changed
        UnknownFieldData unknownFieldData = ((GeneratedMessageBase) obj).unknownFields;
    }
    @Override
    public final void setFields(Object obj, Object fieldData) {

        UnknownFieldData unknownFieldData = (UnknownFieldData) fieldData;


        ((GeneratedMessageBase) obj).unknownFields = unknownFieldData;
    }
    @Override
    public final void writeFields(Object obj, FieldWriter fieldWriter) throws IOException {
    }
}
