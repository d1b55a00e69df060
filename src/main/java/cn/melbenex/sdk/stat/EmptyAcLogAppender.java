/*
 * Supplies no extra fields: the key set is empty and every header lookup returns null, so nothing
 * is appended.
 */
package cn.melbenex.sdk.stat;

import android.content.Context;

import cn.melbenex.library.aclog.IAcLogAppender;

/**
 * 不追加任何字段的appender
 */
public class EmptyAcLogAppender implements IAcLogAppender {

    public EmptyAcLogAppender(Context context) {

    }

    @Override
    public String[] appenderKeySets() {
        return new String[0];
    }

    @Override
    public String getAppenderValue(String headerKey) {
        return null;
    }

}
