/*
 * Status codes carried by XDataException, numbered upward from 100000.
 */
package cn.melbenex.sdk.export;

public interface XDataErrorCode {
    public static final int SDK_UNINIT_STATE = 100000;
    public static final int PARAMETER_ERROR = 100001;
    public static final int READ_CONFIG_FAILED = 100002;
}
