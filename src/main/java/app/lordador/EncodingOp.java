package app.lordador;

import app.bitstream.BitStreamWriter;

/**
 * Encoding operation base class.
 * Implementations can be one of:
 * {@link BitsOp}, {@link ByteRunOp}
 */
public abstract class EncodingOp {
  /** Empty encoding op that represents zero bits */
  public static final EncodingOp EMPTY = new BitsOp(null, 0, 0);

  /** The previous encoding op - all EncodingOp forms a singly-linked list */
  public final EncodingOp previous;
  
  /**
   * Each op points to the one emitted before it, so the chain runs from newest to oldest and ends
   * at EMPTY.
   */
  public EncodingOp(EncodingOp previous) {
    this.previous = previous;
  }

  /** Writes the operation's output to the bit stream */
  public abstract void write(BitStreamWriter writer, byte[] data);
}
