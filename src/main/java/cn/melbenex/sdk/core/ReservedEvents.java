/*
 * Holds the reserved event names as public static final String constants and answers whether a
 * given name is one of them. The list of names is built on first use from every public static
 * field found through reflection.
 */
package cn.melbenex.sdk.core;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 定义保留字.
 * <br/>保留字的定义： public static final String
 */

public class ReservedEvents {
    /**
     * 获取列表
     */
    public static final String LIST = "sdk.list";

    /**
     * 后台心跳事件.
     */
    public static final String HEARTBEAT = "sdk.heartbeat";
    /**
     * 日志内部统计.
     */
    public static final String LOG_STATINFO = "sdk.log.statinfo";
    /**
     * 错误内部日志.
     */
    public static final String ERROR_STATINFO = "sdk.error.statinfo";
    /**
     * Filled once, on the first isReservedEvent call, and never cleared. It is private, so the
     * public-field scan does not include it.
     */
    private static List<String> reservedEventList = new ArrayList<String>();

    public static synchronized boolean isReservedEvent(String targetEvent)
    {
        // The list is filled lazily on the first call. The method is synchronized, so no thread
        // reads the list while another fills it.
        if (reservedEventList.size() == 0)
        {
            synchronized (reservedEventList)
            {
                if (reservedEventList.size() == 0)
                {
                    // getFields returns only public fields, including inherited ones, and the
                    // modifier test then keeps the static ones.
                    Field[] fields = ReservedEvents.class.getFields();
                    for (Field f : fields)
                    {
                        int modifiers = f.getModifiers();
                        if ((modifiers & Modifier.PUBLIC) != 0 && (modifiers & Modifier.STATIC) != 0)
                        {
                            try
                            {
                                // String.valueOf turns a null field value into the text "null", so
                                // no entry in the list is ever null.
                                reservedEventList.add(String.valueOf(f.get(null)));
                            }
                            catch (IllegalAccessException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        boolean ret = false;
        for (String key : reservedEventList)
        {
            // TextUtils.equals is true only for equal strings or two nulls. Since the list has no
            // nulls, a null target event returns false.
            if (TextUtils.equals(key, targetEvent))
            {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
