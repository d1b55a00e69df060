package cn.melbenex.library.thread.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the monitored method of a task class; NGRunnable reads it at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NGRunnableAnnotation {
    /**
     * Runtime retention is needed, because NGRunnable reads this by reflection while running.
     */
    String method();
}
