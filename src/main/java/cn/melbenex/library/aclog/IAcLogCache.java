package cn.melbenex.library.aclog;

/**
 * Collects log items before they are persisted.
 */
public interface IAcLogCache {

    /**
     * 根据当前的状态，结合配置的策略，添加Msg
     * @param msg 日志条目
     */
    void addCache(AcLogItemBase msg);

    /**
     * 刷新缓存
     */
    void flush();
}
