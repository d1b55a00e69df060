/*
 * Buffers the content line of each committed entry in memory, grouped by priority, until flush
 * hands each group to the store in one add per priority, all stamped with the same time. addCache
 * and flush share the map under this object's lock.
 */
package cn.melbenex.library.aclog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps committed lines in memory by priority until flush writes them to the store.
 */
public class DefaultAcLogCache implements IAcLogCache {

    private final IAcLogPersist persist;
    private Map<Integer, List<String>> lines = new HashMap<Integer, List<String>>();

    public DefaultAcLogCache(IAcLogPersist persist) {
        this.persist = persist;
    }

    @Override
    public synchronized void addCache(AcLogItemBase msg) {
        List<String> list = lines.get(msg.priority);
        if (list == null) {
            list = new ArrayList<String>();
            lines.put(msg.priority, list);
        }
        list.add(msg.buildUploadContent());
    }

    @Override
    public void flush() {
        Map<Integer, List<String>> flushed;
        synchronized (this) {
            // Swapping in a new map under the lock lets entries committed during the store writes
            // land in the next flush instead of in the map being written.
            flushed = lines;
            lines = new HashMap<Integer, List<String>>();
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, List<String>> entry : flushed.entrySet()) {
            persist.add(now, entry.getKey(), entry.getValue());
        }
    }
}
