/*
 * Logging entry points implemented in native code and reached through JNI.
 */
package com.soldatix.mobile;

public class SoldatixNatives {
    public static native void logDebug(String message);
    public static native void logInfo(String message);
    public static native void logWarning(String message);
}
