/*
 * Base class for tasks handled by NGTaskScheduler. Each task carries a name for monitoring, a type
 * and a priority. Its compareTo orders tasks by priority, so the scheduler's priority queue hands
 * out higher ones first. The name comes from the caller, or from the first NGRunnableAnnotation
 * found on a declared method of a given class.
 */
package cn.melbenex.library.thread.task;

import java.lang.reflect.Method;

/**
 * NGRunnable, 要求所有的任务接口继承此类,用于监控及优先级调度
 * <p/>
 *
 */
public abstract class NGRunnable implements Comparable<NGRunnable>, Runnable {

    private String name = "";
    private NGRunnableEnum type = NGRunnableEnum.OTHER;
    /**
     * Read only by compareTo; every constructor sets it, and the forms without a priority argument
     * use NORMAL.
     */
    private NGRunnablePriority priority = NGRunnablePriority.NORMAL;

    public NGRunnable(NGRunnableEnum type, NGRunnablePriority priority) {
        this.type = type;
        this.priority = priority;
    }

    /**
     * The name is read from clz's NGRunnableAnnotation; it stays empty without one.
     */
    public NGRunnable(Class<?> clz, NGRunnableEnum type, NGRunnablePriority priority) {
        this.name = readAnnotatedName(clz);
        this.type = type;
        this.priority = priority;
    }

    public NGRunnable(String name, NGRunnableEnum type, NGRunnablePriority priority) {
        this.name = name;
        this.type = type;
        this.priority = priority;
    }

    /**
     * 使用默认优先级 ({@link NGRunnablePriority#NORMAL})
     *
     * @param type
     */
    public NGRunnable(NGRunnableEnum type) {
        this(type, NGRunnablePriority.NORMAL);
    }

    public NGRunnable(Class<?> clz, NGRunnableEnum type) {
        this(clz, type, NGRunnablePriority.NORMAL);
    }

    public NGRunnable(String name, NGRunnableEnum type) {
        this(name, type, NGRunnablePriority.NORMAL);
    }

    /**
     * @param clz 要监控的类
     * @return
     */
    private String readAnnotatedName(Class<?> clz) {
        // getDeclaredMethods returns methods in no fixed order and leaves out inherited ones, so
        // if several methods are annotated, which name is chosen is not guaranteed.
        Method[] declaredMethods = clz.getDeclaredMethods();
        if (declaredMethods != null) {
            for (int i = 0; i < declaredMethods.length; i++) {
                Method m = declaredMethods[i];
                if (m.isAnnotationPresent(NGRunnableAnnotation.class)) {
                    NGRunnableAnnotation annotation = m.getAnnotation(NGRunnableAnnotation.class);
                    return annotation.method(); // 返回第一个找到的注解元素
                }
            }
        }

        return "";
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return NGRunnableEnum.toString(this.type);
    }

    /**
     * Lets the name change after construction, for example when the annotated-class constructor
     * found no annotation.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(NGRunnable another) {
        if (another == null) {
            return 1;
        }
        // Example: HIGHER (3) against LOWER (1) gives 1 - 3 = -2, so this task sorts first; two
        // NORMAL tasks give 0, and the priority queue does not order equals.
        int a = this.priority.value();
        int b = another.priority.value();
        // A higher priority value gives a smaller result, so in a min-heap like
        // PriorityBlockingQueue a HIGHER task is taken before a LOWER one.
        return b - a;
    }

    public String getPriorityStr() {
        return NGRunnablePriority.toString(this.priority);
    }
}
