package cn.melbenex.sdk.utils;

import java.util.Arrays;
import java.util.List;

public class PrimitiveUtils {
    /** The wrapper types, and String, which config values are read as like a primitive. */
    private static final List<Class<?>> BOXED = Arrays.<Class<?>>asList(Boolean.class, Byte.class,
            Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class, String.class);

    public static boolean isPrimitiveType(Class<?> clazz) {
        // True only for the eight primitives and void. Integer.class gives false.
        return clazz.isPrimitive();
    }

    public static boolean isBoxedType(Class<?> clazz) {
        // Exact class match, so a subclass or Number gives false.
        return BOXED.contains(clazz);
    }
}
