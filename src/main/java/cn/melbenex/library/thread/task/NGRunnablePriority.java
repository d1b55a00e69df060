/*
 * Three priority levels whose values NGRunnable.compareTo subtracts, so a larger value runs
 * earlier; toString maps every value other than HIGHER and NORMAL, null included, to "Lower".
 */
package cn.melbenex.library.thread.task;

/**
 * 任务优先级
 * <p/>
 *
 */
public enum NGRunnablePriority {

    HIGHER(3), NORMAL(2), LOWER(1);

    private int value;

    private NGRunnablePriority(int v) {
        this.value = v;
    }

    public int value() {
        return this.value;
    }

    public static String toString(NGRunnablePriority p) {
        return (p == HIGHER) ? "Higher" : (p == NORMAL) ? "Normal" : "Lower";
    }
}
