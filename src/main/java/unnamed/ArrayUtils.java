/*
 * Static helper that compares two byte arrays element by element; two nulls count as equal.
 */
package unnamed;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean equals(final byte[] first, final byte[] second) {
        return Arrays.equals(first, second);
    }
}
