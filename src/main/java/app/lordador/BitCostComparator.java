package app.lordador;

import java.util.Comparator;

/** Orders encoding states by the number of bits they use. */
public class BitCostComparator implements Comparator {
  public BitCostComparator(BitEncoder encoder) {}

  @Override
  public int compare(Object o, Object o1) {
    EncodingState state = (EncodingState) o;
    EncodingState other = (EncodingState) o1;
    // Fewer bits sorts first. The subtraction relies on bit counts staying far from int overflow.
    return state.bitCount - other.bitCount;
  }
}
