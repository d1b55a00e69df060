/*
 * Names shared by the SDK's storage code: directory names, event names and the database file name.
 */
package cn.melbenex.sdk.storage;

public class StorageConstants {
    public static final String APPS_DIR = "apps";
    public static final String SDK_DIR = "abcsdk";
    public static final String COMMIT_EVENT_NAME = "commit_event";
    public static final String EVENT_NAME = "event";
    public static final String DB_NAME = "agalog_stat.db";
}
