/*
 * Maps request names to RemoteRequest classes, read from public fields marked with
 * RemoteObjectBinding, and creates a new request instance for each call. The shared instance holds
 * all registrations, and registering a name again replaces the earlier class.
 */
package cn.melbenex.sdk.remote;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.utils.ReflectUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 通过注解配置实现请求名到请求类的映射
 *
 */
public class RemoteRequestFactory {

    private static NGLog LOG = NGLog.createNGLog(RemoteRequestFactory.class.getName());
    private static RemoteRequestFactory instance = new RemoteRequestFactory();

    private Map<String,Class<? extends RemoteRequest>> requestClasses;

    public static RemoteRequestFactory getInstance() {

        return instance;
    }

    public RemoteRequestFactory() {

        requestClasses = new HashMap<>();
    }

    public RemoteRequestFactory register(Class<?> namesClass) {

        // getFields returns only public fields, including inherited ones, so binding fields that
        // are not public are ignored.
        Field[] keys = namesClass.getFields();
        for(Field key : keys){

            if(key.isAnnotationPresent(RemoteObjectBinding.class)){
                String objName = (String) ReflectUtils.getFieldValue(namesClass,key);
                Class<? extends RemoteRequest> reqClass = key.getAnnotation(RemoteObjectBinding.class).requestClass();
                registerRequest(objName,reqClass);
            }
        }

        return this;
    }

    public RemoteRequest create(String objName) {

        RemoteRequest req;
        Class<? extends RemoteRequest> reqClass = requestClasses.get(objName);
        // For an unregistered name, reqClass is null. The resulting exception is logged and null
        // is returned. A class without an accessible no-argument constructor also gives null.
        try {
            req = reqClass.newInstance();
        } catch (Exception e) {
            LOG.w(e);
            req = null;
        }
        return req;
    }

    private void registerRequest(String name,Class<? extends RemoteRequest> reqClass) {

        requestClasses.put(name,reqClass);
    }

}
