package com.evribex.commons.utils;

public class LogUtils {

    private static final int MAX_TAG_LENGTH = 23;

    /**
     * The class's simple name, cut to the 23 characters that android.util.Log allows for a tag.
     */
    public static String makeLogTag(Class<?> cls) {
        String name = cls.getSimpleName();
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }
}
