/*
 * A plain holder for one row of the stat table, with public fields read and written directly.
 */
package cn.melbenex.library.aclog;

/**
 * One row of the stat table: data is the encrypted log line.
 */
public class StatInfo {
    public int _id;
    public byte[] data;
    public int priority;
    public long insertTime;
    public int extend1;
    public String extend2 = "";

    public StatInfo(int _id, byte[] data, int priority, long insertTime) {
        this._id = _id;
        this.data = data;
        this.priority = priority;
        this.insertTime = insertTime;
    }

    /**
     * The four-argument constructor leaves extend1 at 0 and extend2 at its initializer.
     */
    public StatInfo(int _id, byte[] data, int priority, long insertTime, int extend1, String extend2) {
        this(_id, data, priority, insertTime);
        this.extend1 = extend1;
        this.extend2 = extend2;
    }
}
