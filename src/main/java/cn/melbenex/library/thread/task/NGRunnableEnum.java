/*
 * Task categories with fixed display strings; toString maps both null and OTHER to "OTHER".
 */
package cn.melbenex.library.thread.task;

/**
 * NGRunnable类型
 */
public enum NGRunnableEnum {
    UI, // UI不阻塞跳转
    IO, // IO存储
    NETWORK, // 网络
    IPC, // 进程间通信
    OTHER; // 其他

    public static String toString(NGRunnableEnum type) {
        return (type == UI) ? "UI" : (type == IO) ? "IO"
                : ((type == NETWORK) ? "NETWORK" : ((type == IPC) ? "IPC" : "OTHER"));
    }
}
