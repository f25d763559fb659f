/*
 * Small helpers that turn null boxed values into 0 or false, and that check whether at least two
 * of several flags are true.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public final class PrimitiveUtil {

    private PrimitiveUtil() {
    }

    public static int nullToZero(Integer i) {
        return i == null ? 0 : i;
    }

    public static boolean isMoreThanOneTrue(boolean... b) {
        boolean been = false;
        for (boolean b2 : b) {
            // Returns as soon as a second true value is seen: (false, true, true) gives true,
            // while (true) or an empty call gives false.
            if (b2 && been) {
                return true;
            } else if (b2) {
                been = true;
            }
        }
        return false;
    }

    public static boolean nullToFalse(Boolean b) {
        return b == null ? false : b;
    }

}
