package cn.melbenex.sdk.remote;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static String field whose value is a remote object name; RemoteRequestFactory
 * maps that name to requestClass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RemoteObjectBinding {
    /**
     * The class must extend RemoteRequest. Runtime retention lets the factory read it by
     * reflection.
     */
    Class<? extends RemoteRequest> requestClass();
}
