package app.lordador;

/**
 * Immutable step of the encoder search: every method returns a new state and leaves this one
 * unchanged.
 */
public final class EncodingState {
  /** Empty state */
  public static final EncodingState EMPTY_STATE = new EncodingState(EncodingOp.EMPTY, 0, 0, 0);
  
  
  public final EncodingOp op; 
  public final int mode;
  
  /** The number of pending bytes in the byte buffer */
  public final int byteCount;
  
  /** The total number of bits this state will use, including pending data */
  public final int bitCount;
  
  public EncodingState(EncodingOp op, int mode, int numBytes, int bitCount) {
    this.op = op;
    this.bitCount = bitCount;
    this.byteCount = numBytes;
    this.mode = mode;
  }
  
  /** Adds one pending byte, first latching out of modes 2 and 4 to mode 0. */
  public EncodingState advance(int pos) {
    EncodingOp op = this.op;
    int mode = this.mode;
    int bitCount = this.bitCount;
    if (mode == 4 || mode == 2) {
      // Table entries pack the bit length in the high 16 bits and the code in the low 16.
      int code = BitEncoder.latchTable[mode][0];
      int addlBits = code >> 16;

      op = new BitsOp(op, code & 0xffff, addlBits);
      mode = 0;
      bitCount = bitCount + addlBits;
    }

    int byteCount = this.byteCount;
    // The first byte and byte 31 pay 18 bits: a 5-bit escape, a 5-bit count and 8 data bits. Byte
    // 62 pays 9 because two 10-bit headers become one 21-bit header.
    int bitsLen = (byteCount == 0 || byteCount == 31) ? 18 : ((byteCount == 62) ? 9 : 8);
    EncodingState nstate = new EncodingState(op, mode, ++byteCount, bitCount + bitsLen);

    // Runs are cut at 2078 bytes. Passing pos + 1 makes the flushed run end at the byte just
    // added.
    return (byteCount == 2078) ? nstate.flushCopy(pos + 1) : nstate;
  }
  
  /** Turns the pending bytes, which end before {@code pos}, into a {@link ByteRunOp}. */
  public EncodingState flushCopy(int pos) {
    if (byteCount == 0) {
      return this;
    }
    return new EncodingState(new ByteRunOp(op, pos - byteCount, byteCount), mode, 0, bitCount);
  }

  /** Returns TRUE if this state is at least as good as other, FALSE otherwise. */
  public boolean isBetterThan(EncodingState other) {
    // Adds the latch cost needed to reach the other state's mode.
    int cost = bitCount + (BitEncoder.latchTable[mode][other.mode]  >> 16);
    // Charges 10 bits, the size of a fresh run header, unless this state already has a nonempty
    // pending run no longer than the other's.
    if (other.byteCount > 0 && !(byteCount != 0 && byteCount <= other.byteCount)) {
      cost = cost + 10;
    }
    return cost <= other.bitCount;
  }
  
  /** Latches to the given mode, if needed, and writes a value in it. */
  public EncodingState switchMode(int mode, int info) {
    int bitCount = this.bitCount;
    EncodingOp op = this.op;
    if (mode != this.mode) {
      int code = BitEncoder.latchTable[this.mode][mode];
      int addlBits = code >> 16;

      op = new BitsOp(op, code & 0xffff, addlBits);
      bitCount = bitCount + addlBits;
    }
    int bitsLen = mode == 2 ? 4 : 5;
    // byteCount restarts at 0 here, so pending bytes must be flushed before switching.
    return new EncodingState(new BitsOp(op, info, bitsLen), mode, 0, bitCount + bitsLen);
  }
  
  /** Shifts to the given mode for a single value and stays in the current mode. */
  public EncodingState addDistance(int distance, int pos) {
    EncodingOp op = this.op;
    int bitLen = mode == 2 ? 4 : 5;
    // Shift code in the current mode's width, then a 5-bit position. The mode itself does not
    // change.
    int code = BitEncoder.shiftTable[mode][distance];
    op = new BitsOp(op, code, bitLen);
    op = new BitsOp(op, pos, 5);
    return new EncodingState(op, mode, 0, bitCount + bitLen + 5);
  }
  
  @Override
  public String toString() {
    return String.format("%s bits=%d bytes=%d", BitEncoder.modeNames[mode], bitCount, byteCount);
  }
}
