/*
 * Defines the two priority levels, low 1 and high 2, used to split stored logs and their send
 * schedules.
 */
package cn.melbenex.library.aclog;

public class StatPriority {

    /**
     * 低统计优先级
     */
    public static final int STAT_PRIORITY_LOW = 1;

    /**
     * 高统计优先级
     */
    public static final int STAT_PRIORITY_HIGH = 2;

    /**
     * Returns a new array on each call, so callers may sort or change it.
     */
    public static int[] getPriorities(){
        return new int[] { STAT_PRIORITY_LOW, STAT_PRIORITY_HIGH };
    }

}
