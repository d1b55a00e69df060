package cn.melbenex.library.aclog;

/**
 * 业务方在此接口添加需要收集的自定义各个应用之间的关联数据,通信时要求添加到LogMsg里面
 */
public interface IAcLogAppender {

    /**
     * 添加每条Log放入LogMsg里面字段的KEY，组织每条Log的Head
     * eg：
     *      public static final String[] KEYS={"start_app","start_subnav","start_channel","start_chid"};
     * @return 添加到Log首部HEADER里面字段的KEY
     */
    String[] appenderKeySets();

    /**
     * 根据上面TagS的KEY，添加对应的值
     * @param key 添加到Log首部HEADER里面字段的KEY
     * @return 添加到Log首部HEADER里面字段的VALUE
     */
    String getAppenderValue(String key);

}
