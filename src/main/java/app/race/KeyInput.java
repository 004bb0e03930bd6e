/*
 * Turns raw key events into per-frame bitmasks and tracks fixed key sequences. press and release
 * record edges, and commit folds them into pressedBits (this frame's new presses) and the static
 * heldBits (keys still down), so commit must run once per frame before the queries. isPressed and
 * isDown test an action index against keyMasks. updateRepeats then uses pressedBits to advance
 * repeatState, which callers poll with isLocked and clear with unlock.
 */
package app.race;

public class KeyInput {
   // key code to input bit
   private static final int[][] keyTable = new int[][]{
      {48, 1},
      {49, 2},
      {50, 4},
      {51, 8},
      {52, 16},
      {53, 32},
      {54, 64},
      {55, 128},
      {56, 256},
      {57, 512},
      {35, 1024},
      {42, 2048},
      {-1, 4096},
      {-2, 8192},
      {-3, 16384},
      {-4, 32768},
      {-5, 65536},
      {-13, 131072},
      {-14, 262144},
      {11, 524288},
      {12, 1048576},
      {-6, 2097152},
      {-7, 4194304},
      {-8, 8388608},
      {-11, 16777216}
   };
   private static final int[][] emptyTable = null;
   private static int[] keyMasks;
   /**
    * Each entry ORs several keyTable bits, so an action answers to any of those keys; the index is
    * the action number given to isPressed and isDown.
    */
   private static final int[] defaultMasks = {65568, 2048, 4100, 4100, 8448, 16400, 32832, 2162720, 4194304, 2097152, 8448, 16400, 32832, 65568, 4096, 8192, 1, 2, 8};
   private static final int[] altMasks = {196640, 2048, 16400, 16400, 32832, 8448, 4100, 327712, 4194304, 262144, 32832, 8448, 4100, 65568, 16384, 32768, 512, 128, 2};
   // key sequences: length, progress, completed flag, then the expected bits for each step
   private static int[][] repeatState = new int[][]{
      {5, 0, 0, 1024, 4, 1, 1, 32},
      {5, 0, 0, 1024, 64, 1, 128, 128},
      {5, 0, 0, 1024, 4, 1, 1, 4},
      {5, 0, 0, 1024, 4, 1, 1, 2},
      {5, 0, 0, 1024, 2, 512, 512, 512},
      {5, 0, 0, 1024, 4, 1, 1, 256},
      {5, 0, 0, 1024, 4, 1, 1, 64},
      {5, 0, 0, 1024, 4, 1, 1, 16},
      {5, 0, 0, 1024, 4, 1, 1, 8},
      {5, 0, 0, 1024, 4, 1, 1, 1}
   };
   public static KeyInput instance;
   /**
    * Static, so every instance shares it, and reset on any instance clears it.
    */
   private static int heldBits;
   private int pressedBits;
   private int justPressed;
   private int justReleased;
   private boolean enabled;
   private long lastA;
   private long lastB;
   private long lastTickMs;

   public KeyInput(boolean flag) {
      // Only the first instance is kept in instance, but every construction sets keyMasks, which
      // the static isDown also needs.
      if (instance == null) {
         instance = this;
      }

      keyMasks = defaultMasks;
      this.enabled = true;
      this.lastA = 0L;
      this.lastB = 0L;
   }

   public void press(int keyCode) {
      if (this.enabled) {
         int bit = this.keyToBit(keyCode);
         // keyToBit returns -1 for unknown codes; -1 has every bit set, so passing it on would
         // mark every action.
         if (bit != -1) {
            // A press cancels a release seen earlier in the same frame, so release-then-press
            // leaves the key held.
            this.justReleased &= ~bit;
            this.justPressed |= bit;
         }
      }
   }

   public void release(int keyCode) {
      if (this.enabled) {
         int bit = this.keyToBit(keyCode);
         if (bit != -1) {
            this.justReleased |= bit;
         }
      }
   }

   public void reset() {
      this.pressedBits = 0;
      heldBits = 0;
      this.justPressed = 0;
      this.justReleased = 0;
   }

   public void commit() {
      this.pressedBits = this.justPressed;
      // Adding before removing means a press and a release in one frame still show in pressedBits
      // but leave the bit out of heldBits.
      heldBits |= this.justPressed;
      heldBits &= ~this.justReleased;
      this.justPressed = 0;
      this.justReleased = 0;
   }

   public void updateRepeats() {
      // A gap of a second or more since the last matching press restarts every sequence;
      // lastTickMs starts at 0, so the first call restarts them all.
      if (System.currentTimeMillis() - this.lastTickMs >= 1000L) {
         for (int i = 0; i < 1 + 9; i++) {
            repeatState[i][1] = 0;
         }
      }

      for (int i = 0; i < 10; i++) {
         int[] sequence = repeatState[i];
         if (!this.isLocked(i)) {
            int step = sequence[1];
            // Frames without a new press leave progress as it is.
            if (this.pressedBits != 0) {
               // Expected bits start at index 3. Example: row 0 expects 1024, 4, 1, 1, 32; five
               // matching frames bring the step to 5, equal to sequence[0], so the row is flagged
               // and its step returns to 0.
               if ((this.pressedBits & sequence[3 + step]) != 0) {
                  step += 1;
                  sequence[1] = step;
                  if (step == sequence[0]) {
                     sequence[2] = 1;
                     sequence[1] = 0;
                  }

                  this.lastTickMs = System.currentTimeMillis();
               } else {
                  // A mismatch restarts at step 0 without testing this press against the first
                  // expected bit.
                  sequence[1] = 0;
               }
            }
         }
      }
   }

   public boolean isLocked(int index) {
      return repeatState[index][2] != 0;
   }

   public boolean hasAnyKey() {
      return this.pressedBits != 0;
   }

   public boolean isHeld(int mask) {
      return (this.pressedBits & mask) != 0;
   }

   public void unlock(int index) {
      repeatState[index][2] = 0;
   }

   public boolean isPressed(int action) {
      return (this.pressedBits & keyMasks[action]) != 0;
   }

   public void clearPressed() {
      this.pressedBits = 0;
   }

   public static boolean isDown(int action) {
      // keyMasks is null until some KeyInput has been constructed.
      return (heldBits & keyMasks[action]) != 0;
   }

   private int keyToBit(int keyCode) {
      for (int i = 0; i < keyTable.length; i++) {
         if (keyCode == keyTable[i][0]) {
            return keyTable[i][1];
         }
      }

      return -1;
   }
}
