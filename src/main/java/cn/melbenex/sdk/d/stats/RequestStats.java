/*
 * Keeps per-day request and storage counters, persisted in SpStore as JSON under a yyyyMMdd key
 * fixed when the singleton is built. loadStore must run before any increment: it reloads today's
 * saved counts into the fields and the counters map, or, when today has nothing saved, hands up to
 * seven earlier days to the listener and deletes them. Each increment updates its int field,
 * mirrors it into counters and schedules an asynchronous write of the whole map. Without loadStore
 * first, the first write replaces the counts saved earlier today.
 */
package cn.melbenex.sdk.d.stats;

import android.text.TextUtils;

import cn.melbenex.library.thread.TaskExecutor;
import cn.melbenex.library.thread.task.NGRunnable;
import cn.melbenex.library.thread.task.NGRunnableEnum;
import cn.melbenex.library.thread.task.NGRunnablePriority;
import cn.melbenex.sdk.utils.GsonProvider;
import cn.melbenex.sdk.utils.storage.prefs.SpStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("all")
public class RequestStats {
    private static class InstanceHolder {
        static RequestStats instance = new RequestStats();
    }

    public static RequestStats getInstance() {
        return InstanceHolder.instance;
    }


    private static final String REQUEST_COUNT_KEY = "requestCount";
    private static final String REQUEST_SUCCESS_KEY = "requestSuccess";
    private static final String REQUEST_FAILURE_KEY = "requestFailure";
    private static final String DISCARD_KEY = "discard";
    private static final String REQUEST_TIME_KEY = "requestTime";
    private static final String STORE_SIZE_KEY = "storeSize";
    private static final String STORE_RECORD_KEY = "storeRecord";

    /**
     * Computed once in the constructor, so a process that keeps running past midnight goes on
     * writing under its start date.
     */
    private String dateKey = "";
    private int requestCount = 0;
    private int requestSuccess = 0;
    private int requestFailure = 0;
    private int discard = 0;
    private int requestTime = 0;
    private int storeSize = 0;
    private int storeRecord = 0;
    private float successRatio = 0;
    /**
     * This map, not the int fields, is what persist() serialises; each field is copied in as soon
     * as it changes.
     */
    ConcurrentHashMap<String, Integer> counters = new ConcurrentHashMap<>();

    public RequestStats() {
        Date curr = new Date();
        DateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateKey = f.format(curr);
    }

    /**
     * 读取当天保存的计数；当天没有数据时，把前七天保存的数据交给listener后删除
     */
    public void loadStore(SdkListener listener) {
        String storeData = SpStore.getString(dateKey, "");
        if (TextUtils.isEmpty(storeData)) {
            //载入最近七天的数据
            if (listener != null) {
                for (int i = 1; i <= 7; i++) {
                    Calendar cd = Calendar.getInstance();
                    // i - 8 runs from -7 to -1 days, so the oldest day is delivered first and
                    // yesterday last.
                    cd.add(Calendar.DATE, i - 8);
                    String backDate = new SimpleDateFormat("yyyyMMdd").format(cd.getTime());
                    String dataStr = SpStore.getString(backDate, "");
                    if (!TextUtils.isEmpty(dataStr)) {
                        listener.onHistoryData(dataStr);
                        // Each day is deleted right after delivery, so the same history reaches a
                        // listener only once.
                        SpStore.remove(backDate);
                    }
                }
            }
        } else {
            // Stored JSON is parsed into a String→Integer map; keys absent from it leave the
            // matching field at its current value.
            ConcurrentHashMap<String, Integer> json2map = new Gson().fromJson(storeData, new TypeToken<ConcurrentHashMap<String, Integer>>() {
            }.getType());
            if (json2map != null && !json2map.isEmpty()) {
                counters.putAll(json2map);
                Integer value = counters.get(REQUEST_COUNT_KEY);
                if (value != null) {
                    this.requestCount = value;
                }
                value = counters.get(REQUEST_SUCCESS_KEY);
                if (value != null) {
                    this.requestSuccess = value;
                }
                value = counters.get(REQUEST_FAILURE_KEY);
                if (value != null) {
                    this.requestFailure = value;
                }
                value = counters.get(DISCARD_KEY);
                if (value != null) {
                    this.discard = value;
                }
                value = counters.get(REQUEST_TIME_KEY);
                if (value != null) {
                    this.requestTime = value;
                }
                value = counters.get(STORE_SIZE_KEY);
                if (value != null) {
                    this.storeSize = value;
                }
                value = counters.get(STORE_RECORD_KEY);
                if (value != null) {
                    this.storeRecord = value;
                }
            }
        }
    }

    private void persist() {
        // Each write runs as an IO task off the calling thread and saves a full snapshot of
        // counters under dateKey, so a later write replaces an earlier one.
        NGRunnable runnable = new NGRunnable(NGRunnableEnum.IO, NGRunnablePriority.NORMAL) {
            public void run() {
                String json = GsonProvider.getGson().toJson(counters);
                SpStore.putString(dateKey,json);
            }
        };
        TaskExecutor.executeTask(runnable);
    }

    public void incrementRequestCount() {
        this.requestCount += 1;
        counters.put(REQUEST_COUNT_KEY, requestCount);
        persist();
    }


    public void incrementRequestSuccess() {
        this.requestSuccess += 1;
        counters.put(REQUEST_SUCCESS_KEY, requestSuccess);
        persist();
    }

    public void incrementRequestFailure() {
        this.requestFailure += 1;
        counters.put(REQUEST_FAILURE_KEY, requestFailure);
        persist();
    }

    /**
     * count is added as given, so a negative value lowers the total.
     */
    public void addDiscard(int count) {
        this.discard += count;
        counters.put(DISCARD_KEY, discard);
        persist();
    }

    @Deprecated
    public void addRequestTime(int seconds) {
        this.requestTime += seconds;
        counters.put(REQUEST_TIME_KEY, requestTime);
        persist();
    }

    public void addStoreSize(int size) {
        this.storeSize += size;
        counters.put(STORE_SIZE_KEY, storeSize);
        persist();
    }

    public void addStoreRecord(int count) {
        this.storeRecord += count;
        counters.put(STORE_RECORD_KEY, storeRecord);
        persist();
    }
}
