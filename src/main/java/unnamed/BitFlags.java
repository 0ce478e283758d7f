/*
 * Combines int flag sets with bitwise OR and reads back two fixed bit groups with AND masks.
 */
package unnamed;

import android.annotation.SuppressLint;

public final class BitFlags {
  @SuppressLint("WrongConstant")
  public static int combineFlags(
          int expectedFlags,
          int mode,
          int connectionStates) {
    return expectedFlags | mode | connectionStates;
  }

  public static int withNoExtraFlags(int mode) {
    // Returns mode unchanged, since OR with zero adds no bits.
    return combineFlags(mode, 0, 0);
  }

  @SuppressLint("WrongConstant")
  public static int extractModeBits(int flags) {
    // Keeps the low three bits, giving a value from 0 to 7; for flags 45 the result is 5.
    return flags & 7;
  }

  @SuppressLint("WrongConstant")
  public static int extractFlagBit(int flags) {
    // Yields 32 when bit 5 is set and 0 otherwise; flags 45 give 32.
    return flags & 32;
  }
}
