/*
 * Throws InternalError when a checked condition is false, and does nothing otherwise.
 */
package com.veltania.OB;

public final class Assert {
    private Assert() {
    }

    public static void assert_(boolean b) {
        if (!b) {
            throw new InternalError("assertion failed");
        }
    }
}
