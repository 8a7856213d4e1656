/*
 * Turns a minor code into readable text; one code has its own message, and every other code gets
 * the fallback text.
 */
package com.veltania.OB;

public final class MinorCodes {
    private MinorCodes() {
    }

    public static String describeCommFailure(int minor) {
        switch (minor) {
        case 1330577409:
            return "receive on a transport that was shut down";
        default:
            return "unknown minor code";
        }
    }
}
