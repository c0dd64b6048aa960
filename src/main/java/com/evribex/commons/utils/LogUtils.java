/*
 * Builds log tags from a class's simple name, such as "HapticPlayer".
 */
package com.evribex.commons.utils;

public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }
}
