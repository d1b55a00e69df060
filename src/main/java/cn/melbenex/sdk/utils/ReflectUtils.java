package cn.melbenex.sdk.utils;

import java.lang.reflect.Field;

public class ReflectUtils {

    /**
     * The value of a static field of owner; null when it cannot be read.
     */
    public static Object getFieldValue(Class<?> owner, Field field) {
        try {
            field.setAccessible(true);
            // For an instance field the Class object is not a valid target, so the call throws and
            // null is returned.
            return field.get(owner);
        } catch (Exception e) {
            return null;
        }
    }
}
