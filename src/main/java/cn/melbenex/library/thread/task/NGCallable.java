/*
 * Callable base that carries a name, which NGCallableWrapper passes to its monitor when the call
 * runs too long.
 */
package cn.melbenex.library.thread.task;

import java.util.concurrent.Callable;

public abstract class NGCallable<V> implements Callable<V> {

    private String name;

    public NGCallable(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
