package app.lordador;

import app.bitstream.BitStreamWriter;

/**
 * An {@link EncodingOp} that writes a value using a given number of bits.
 */
public final class BitsOp extends EncodingOp {
  /**
   * Narrowed to short, so the value and width must fit in 16 bits.
   */
  public final short value;
  public final short bitCount;

  public BitsOp(EncodingOp previous, int value, int bitCount) {
    super(previous);
    this.value = (short) value;
    this.bitCount = (short) bitCount;
  }

  @Override
  public void write(BitStreamWriter writer, byte[] data) {
    writer.writeBits(value, bitCount);
  }

  @Override
  public String toString() {
    // The bit set above the masked value keeps leading zeros, and substring(1) drops it. For
    // example, value 3 with width 5 gives 100011, shown as <00011>.
    String bin = Integer.toBinaryString(value & ((1 << bitCount) - 1) | 1 << bitCount | 1 << bitCount);
    return "<" + bin.substring(1) +">";
  }
}
