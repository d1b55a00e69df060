/*
 * Serves typed configuration values read from two JSON sources, with the primary source checked
 * before the secondary one, and caches each parsed result by key. getValue parses primitive, boxed
 * or generic types with Gson. getConfigObject takes the key from a class's ConfigKey annotation
 * and parses an object, or builds a default one when the key is absent. Replacing either source
 * clears the cache and then notifies every registered listener. Reads and source swaps lock the
 * instance monitor, and listener changes also lock the listener set.
 */
package cn.melbenex.sdk.config;

import android.util.Pair;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.utils.GsonProvider;
import cn.melbenex.sdk.utils.PrimitiveUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigManager {
    private static NGLog logger = NGLog.createNGLog(ConfigManager.class.getName());
    // 一级数据源
    private static final int SOURCE_PRIMARY = 0;
    // 二级数据源
    private static final int SOURCE_SECONDARY = 1;

    /** 缓存的配置 */
    private Map<String, Object> cache = new ConcurrentHashMap<String, Object>();
    /**
     * Shared Gson from GsonProvider, used for every parse in this class.
     */
    private Gson gson;
    /** 配置的原始JSON。下标0为一级数据源，1为二级数据源。 */
    private final JsonObject[] jsonSources = new JsonObject[2];

    /**
     * Called from setPrimaryJson and setSecondaryJson after the new source is stored and the cache
     * is cleared, so a value read inside the callback comes from the new JSON.
     */
    public interface ConfigListener
    {
        void onConfigChanged();
    }

    /**
     * The constructor is public, so separate managers with their own sources and cache can exist
     * beside the singleton.
     */
    public ConfigManager() {
        this.gson = GsonProvider.getGson();
    }

    /**
     * The holder class is initialized, and the singleton built, only on the first getInstance
     * call; the JVM's class initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        private static ConfigManager INSTANCE = new ConfigManager();
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A HashSet, so a listener that is added twice is notified only once per change.
     */
    private HashSet<ConfigListener> listeners = new HashSet<ConfigListener>();

    public void addListener(ConfigListener listener)
    {
        if (listener != null)
        {
            synchronized (listeners)
            {
                listeners.add(listener);
            }
        }
    }

    public synchronized void removeListener(ConfigListener listener)
    {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Returns null when newInstance throws, for example when the class has no accessible
     * no-argument constructor; the exception is only logged as a warning.
     */
    private Object createInstance( Class<?> clazz)
    {
        Object ret = null;
        try {
            ret = clazz.newInstance();
        }
        catch (Exception e) {
            logger.w(e);
        }
        return ret;
    }

    /**
     * Checks the sources in index order, and the first source that holds the key wins. For
     * example, if the primary lacks "a" and the secondary has "a":1, the result is (1, secondary).
     * If neither source holds the key, both halves of the pair are null. An explicit JSON null is
     * a JsonNull element, not null, so it counts as found.
     */
    private Pair<JsonElement, JsonObject> findJsonEntry(String key)
    {
        JsonObject jsonSource = null;
        JsonElement element = null;
        for (JsonObject json : jsonSources) {
            if (json != null) {
                element = json.get(key);
                if (element != null) {
                    jsonSource = json;
                    break;
                }
            }
        }
        return new Pair<JsonElement, JsonObject>(element, jsonSource);
    }



    private JsonElement getJsonElement(String key) {
        Pair<JsonElement, JsonObject> ret = findJsonEntry(key);
        return ret.first;
    }

    /**
     * 获取指定的key的值，如果缺省，则返回def。
     * 配置会被缓存，所以不需要调用者缓存结果。
     * @param key 配置中的key
     * @param primitiveOrTypeToken 关键字可以为有如下类型：
     *
     *                          1. java的基本类型，如：<code>String.class</code>, <code>Integer.class</code>等等
     *
     *                          2. 如果需要返回List或Set，请使用<code>TypeToken</code>。使用示例：
     *
     *                          <code>List&ltString&gt</code>的类型为<code>new TypeToken<ArrayList<String>>(){}.getType()</code>
     *
     *                          <code>Map<string,Integer></code>的类型为<code>new TypeToken<HashMap<String,Integer>>(){}.getType()</code>
     *
     * @param def 默认值
     * @return result
     */
    public synchronized <T> T getValue(String key, Type primitiveOrTypeToken, T def) {
        Object ret = null;
        // A null or empty key, or a null type, returns null rather than def.
        if (key != null && !key.isEmpty() && primitiveOrTypeToken != null) {
            // Only a raw Class is checked here; a Type from a TypeToken skips the check and goes
            // straight to the cache and Gson.
            if (primitiveOrTypeToken instanceof Class) {
                Class clazz = (Class) primitiveOrTypeToken;
                // 如果不是基本类型，则必须使用getConfigObject方法来获取
                if (!PrimitiveUtils.isPrimitiveType(clazz) && !PrimitiveUtils.isBoxedType(clazz)) {
                    // ret is still null at this point, so such a class gets null without any cache
                    // or JSON lookup.
                    return (T)ret ;
                }
            }
            // The cache is keyed by the key alone and is shared with getConfigObject, so an object
            // cached by either method is returned to both.
            ret = cache.get(key);
            if (ret == null) {
                // 从配置中获取值
                JsonElement ele = getJsonElement(key);
                if (ele == null) {
                    // def is not cached, so each call with a missing key returns the default that
                    // caller passed.
                    ret = def;
                } else {
                    // The result is cached by key only. A later call with the same key but a
                    // different type gets the object parsed the first time. A JSON null gives null,
                    // which is not cached.
                    ret = gson.fromJson(ele, primitiveOrTypeToken);
                    if (ret != null) {
                        cache.put(key, ret);
                    }
                }
            }
        }
        return (T)ret;
    }

    /**
     * 从配置中解析该类型的对象；配置中不存在该key时创建一个默认对象。
     * 若该key的值为数组，则用其所在的整个数据源来解析。
     */
    private <T> T getObject(String key, Class<T> clazz)
    {
        // The same first-source-wins lookup as getValue; any caching is done by the caller.
        Object o = null;
        Pair<JsonElement, JsonObject> pair = findJsonEntry(key);
        JsonElement ele = pair.first;
        if (ele == null) {
            // The result may be null when createInstance fails.
            o = createInstance(clazz);
        }
        else{
            // For an array value, the whole source object that holds the key is parsed instead, so
            // the class's fields are matched against that source's top-level keys. For example, if
            // "list":[...] is in the primary, Gson parses the entire primary object into clazz.
            if(ele.isJsonArray()){
                JsonObject from = pair.second;
                o = gson.fromJson(from, clazz);
            }else{
                o = gson.fromJson(ele, clazz);
            }
        }
        return (T)o;
    }

    /**
     * 从缓存中获取配置数据；若不存在于缓存中，则从配置中解析（或创建一个默认对象），并用其填充缓存。
     *
     * @param objClass ConfigObject。注意必须要有<code>ConfigKey</code>注解
     * @return 返回配置对象
     */
    public synchronized <T> T getConfigObject(Class<T> objClass) {
        Object ret = null;
        // A null class, a boxed class or a primitive class returns null; getValue handles those
        // types.
        if (objClass != null && !PrimitiveUtils.isBoxedType(objClass) && !PrimitiveUtils.isPrimitiveType(objClass)) {
            ConfigKey configAnno = objClass.getAnnotation(ConfigKey.class);
            // A class without a ConfigKey annotation also returns null.
            if (configAnno != null) {
                String key = configAnno.key();
                ret = cache.get(key);
                if (ret == null) {
                    // 从配置中获取值
                    ret = getObject(key, objClass);
                    // A null result, such as a failed default creation, is not cached, so the next
                    // call tries again.
                    if (ret != null) {
                        cache.put(key, ret);
                    }
                }
            }
        }
        return (T)ret;
    }


    /**
     * Does not take the instance monitor; the map is a ConcurrentHashMap, and the sources stay as
     * they are, so the next reads parse them again.
     */
    public void clearCache() {
        cache.clear();
    }

    /**
     * 保存一级数据源的配置
     * @param json 一级数据源
     */
    public synchronized void setPrimaryJson(JsonObject json) {
        // The cache is cleared before the source is swapped, so values parsed from the old JSON
        // are not served afterwards. Listeners run on the calling thread while both this monitor
        // and the listeners lock are held. Reads hold this monitor too, so none comes in between.
        cache.clear();
        jsonSources[SOURCE_PRIMARY] = json;
        synchronized (listeners)
        {
            for (ConfigListener listener : listeners)
            {
                listener.onConfigChanged();
            }
        }
    }

    /**
     * Works like setPrimaryJson for index 1. Keys present in both sources still resolve to the
     * primary value, and passing null removes this source from lookups.
     */
    public synchronized void setSecondaryJson(JsonObject json) {
        cache.clear();
        jsonSources[SOURCE_SECONDARY] = json;
        synchronized (listeners)
        {
            for (ConfigListener listener : listeners)
            {
                listener.onConfigChanged();
            }
        }
    }

    /**
     * Returns the stored object itself without locking. Changes the caller makes to it show up in
     * later parses of keys that are not cached.
     */
    public JsonObject getPrimaryJson()
    {
        return jsonSources[SOURCE_PRIMARY];
    }
}
