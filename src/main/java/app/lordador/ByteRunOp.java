package app.lordador;

import app.bitstream.BitStreamWriter;

/**
 * An {@link EncodingOp} that writes a run of bytes to a bit stream.
 * This covers a run from index {@code startIndex} to {@code startIndex + length - 1} in the input
 * buffer.
 */
public final class ByteRunOp extends EncodingOp {
  /**
   * Both are narrowed to short, so start and length must stay within 32767.
   */
  public final short startIndex;
  public final short length;

  public ByteRunOp(EncodingOp previous, int startIndex, int length) {
    super(previous);
    this.startIndex = (short) startIndex;
    this.length = (short) length;
  }

  @Override
  public void write(BitStreamWriter writer, byte[] data) {
    for (int i=0; i < length; i++) {
      // A run header (escape code plus run length) precedes the run and, for runs up to 62 bytes, byte 31
      if (i == 0 || (i == 31 && length <= 62)) {
        writer.writeBits(31, 5);
        // Runs over 62 bytes use one header with a 16-bit count of length - 31. For example, 100
        // bytes writes 31 and then 69.
        if (length > 62) {
          writer.writeBits(length - 31, 16);
        } else {
          if (i == 0) {
            // A 40-byte run writes 31 here and 9 before byte 31. A 20-byte run writes 20 and has
            // no second header.
            writer.writeBits(Math.min(length, 31), 5);
          } else {
            writer.writeBits(length - 31, 5);
          }
        }
      }
      writer.writeBits(data[startIndex + i], 8);
    }
  }

  @Override
  public String toString() {
    return "<" + String.valueOf(startIndex) + "::" + (startIndex + length - 1) + ">";
  }
}
