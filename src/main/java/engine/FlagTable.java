/*
 * Holds one public static table of six byte flags, each either zero or one.
 */
package engine;

public class FlagTable {
    public static final byte[] flags = new byte[]{1, 1, 0, 1, 1, 1};
}
