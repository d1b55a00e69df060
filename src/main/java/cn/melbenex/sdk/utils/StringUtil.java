/*
 * Null-tolerant string checks: a null string counts as empty, and a null list contains nothing.
 */
package cn.melbenex.sdk.utils;

import java.util.List;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean contains(List<String> list, String s) {
        return list != null && list.contains(s);
    }
}
