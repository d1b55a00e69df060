package cn.melbenex.library.aclog;

import java.util.Collection;
import java.util.Map;

/**
 * Store for pending log records. Ids returned by fetch are the ones remove(Collection) expects.
 * Methods return -1 on failure where a count is expected.
 */
public interface IAcLogPersist{

    /**
     * 添加记录<br>
     * @param curStatTime 当前统计时间
     * @param priority 统计优先级
     * @param logData 需要统计上报的数据
     */
    void add(long curStatTime, int priority, String logData);

    /**
     * 批量添加数据<br>
     * @param curStatTime 当前统计时间
     * @param priority 统计优先级
     * @param logDatas 需要统计上报的数据
     */
    void add(long curStatTime, int priority, Collection<String> logDatas);

    /**
     * 获取数据<br>
     * @param curStatTime 只获取统计时间小于该时间的记录
     * @param priority 统计优先级
     * @return 需要统计的数据
     */
    Map<Integer, String> fetch(long curStatTime, int priority);

    /**
     * 分批获取数据<br>
     * @param curStatTime 只获取统计时间小于该时间的记录
     * @param priority 统计优先级
     * @param maxCount  分批获取的最大数目<br>
     * @return 需要统计的数据
     */
    Map<Integer, String> fetch(long curStatTime, int priority, int maxCount);

    /**
     * 清理过期的数据<br>
     * @param curStatTime  需要统计的数据的统计时间
     */
    int remove(long curStatTime);

    /**
     * 删除一组id对应的数据。
     *
     */
    int remove(Collection<Integer> ids);

    /**
     * 获取数据库中保存的日志数目。
     *
     */
    int getCount();

    /**
     * 限制保存日志的数量上限。
     */
    int limitSize(int maxSize);

    /**
     * encrypt and decrypt must be inverses; fetch applies decrypt to what add stored through
     * encrypt.
     */
    byte[] encrypt(byte[] logData);

    byte[] decrypt(byte[] data);

    void close();
}
