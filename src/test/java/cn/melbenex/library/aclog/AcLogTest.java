/*
 * Drives the log pipeline end to end under Robolectric. Items built with AcLogItem are committed
 * into a DefaultAcLogCache, and triggerPersist moves them into the database-backed
 * DefaultAcLogDao. upload then takes them out one priority at a time, through a Report stub that
 * always succeeds. Each test builds a fresh dao and AcLog in setUp, then checks the row counts in
 * the store and the JSON lines the stub received.
 */
package cn.melbenex.library.aclog;

import static cn.melbenex.library.aclog.StatPriority.STAT_PRIORITY_HIGH;
import static cn.melbenex.library.aclog.StatPriority.STAT_PRIORITY_LOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The log pipeline joined as StatManager joins it: cache, encrypted store, report, appender. */
@RunWith(RobolectricTestRunner.class)
public class AcLogTest {
    /**
     * 86,400,000 ms, held as a long so that 8 * DAY and 7 * DAY are worked out in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** Reports succeed; every line handed over is kept. */
    static class Report implements IAcLogReport {
        final List<String> sent = new ArrayList<>();

        @Override
        public void upload(Collection<String> contents, IAcLogReportListener listener) {
            sent.addAll(contents);
            // Success is reported before upload returns, so the rows it sent are already gone from
            // the store when the test counts them.
            listener.onUploadSuccess();
        }

        @Override
        public void upload(String content, IAcLogReportListener listener) {
            upload(Collections.singletonList(content), listener);
        }
    }

    private final Report report = new Report();
    private DefaultAcLogDao dao;
    private AcLog acLog;

    @Before
    public void setUp() {
        dao = new DefaultAcLogDao(RuntimeEnvironment.getApplication(), "agalog_stat.db", "");
        acLog = new AcLog(new DefaultAcLogCache(dao), dao, report, new IAcLogAppender() {
            @Override
            public String[] appenderKeySets() {
                return new String[] {"app"};
            }

            @Override
            public String getAppenderValue(String key) {
                return "zys";
            }
        });
    }

    private AcLogItem event(String name, int priority) {
        AcLogItem item = new AcLogItem(acLog, "commit_event");
        item.priority = priority;
        return item.add("event", name);
    }

    private static Map<String, String> parse(String line) {
        return new Gson().fromJson(line, new TypeToken<Map<String, String>>() { }.getType());
    }

    /**
     * A TreeSet makes the check independent of send order and collapses repeats, so three
     * game.level lines give one value.
     */
    private Set<String> values(String key) {
        Set<String> ret = new TreeSet<>();
        for (String line : report.sent) {
            ret.add(parse(line).get(key));
        }
        return ret;
    }

    @Test
    public void committedItemsAreStoredAndSentBySendPriorityUpToTheOnceLimit() {
        for (int i = 0; i < 3; i++) {
            event("game.level", STAT_PRIORITY_HIGH).add(Collections.singletonMap("n", "" + i)).commit();
        }
        event("game.idle", STAT_PRIORITY_LOW).commit();
        // commit only reaches the cache; rows appear in the store once triggerPersist runs.
        assertEquals(0, dao.getCount());
        acLog.triggerPersist();
        assertEquals(4, dao.getCount());

        acLog.setUploadLogOnceLimitCount(2);
        // With a limit of two, the first high upload sends two of the three high rows, leaving one
        // high row and the low row. The next upload sends the last high row and the third finds
        // none, so three lines were sent in all.
        acLog.upload(STAT_PRIORITY_HIGH);
        assertEquals(2, report.sent.size());
        assertEquals(2, dao.getCount());
        acLog.upload(STAT_PRIORITY_HIGH);
        acLog.upload(STAT_PRIORITY_HIGH);
        assertEquals(3, report.sent.size());
        assertEquals(new TreeSet<>(Arrays.asList("0", "1", "2")), values("n"));
        assertEquals(Collections.singleton("game.level"), values("event"));
        assertEquals(Collections.singleton("zys"), values("app"));
        assertEquals(1, dao.getCount());

        report.sent.clear();
        // The low row, untouched by the high uploads, goes now and leaves the store empty.
        acLog.upload(STAT_PRIORITY_LOW);
        assertEquals(Collections.singleton("game.idle"), values("event"));
        assertEquals(0, dao.getCount());
    }

    @Test
    public void expiredRowsGoAndTheStoreKeepsTheNewestUpToTheRowLimit() {
        long now = System.currentTimeMillis();
        // Eight days old against a seven-day limit, so only this row is removed; the six-day row
        // stays.
        dao.add(now - 8 * DAY, STAT_PRIORITY_HIGH, "old");
        dao.add(now - 6 * DAY, STAT_PRIORITY_LOW, "recent");
        acLog.setLogExpiredTimeMillis(7 * DAY);
        acLog.triggerRemoveExpires();
        assertEquals(0, dao.fetch(now, STAT_PRIORITY_HIGH).size());
        assertEquals(1, dao.getCount());

        // With a limit of three, the four new rows plus "recent" make five. The store keeps the
        // newest three, so "recent" and n=0 go, as the low fetch and the sent n values show.
        acLog.setPersistLogLimitCount(3);
        for (int i = 0; i < 4; i++) {
            event("game.level", STAT_PRIORITY_HIGH).add("n", "" + i).commit();
        }
        acLog.triggerPersist();
        assertEquals(3, dao.getCount());
        assertEquals(0, dao.fetch(Long.MAX_VALUE, STAT_PRIORITY_LOW).size());
        acLog.upload(STAT_PRIORITY_HIGH);
        assertEquals(new TreeSet<>(Arrays.asList("1", "2", "3")), values("n"));
    }

    @Test
    public void theStoreReadsBackWhatItWroteEncryptedAndAfterReopening() {
        dao.add(1000, STAT_PRIORITY_HIGH, "{\"event\":\"one\"}");
        dao.add(2000, STAT_PRIORITY_LOW, Arrays.asList("two", "three"));
        // Reads the raw column past the dao: none of the plain texts may appear in it, which shows
        // the data is stored encrypted.
        Cursor cursor = dao.mDatabase.rawQuery("select data from stat", null);
        while (cursor.moveToNext()) {
            String raw = new String(cursor.getBlob(0));
            assertFalse(raw, raw.contains("one") || raw.contains("two") || raw.contains("three"));
        }
        cursor.close();

        // Rows were written at 1000 and 2000: fetch(1500) returns the first and fetch(2000)
        // returns none, so fetch takes only rows older than the time given.
        assertEquals(Collections.singletonList("{\"event\":\"one\"}"),
                new ArrayList<>(dao.fetch(1500, STAT_PRIORITY_HIGH).values()));
        assertEquals(0, dao.fetch(2000, STAT_PRIORITY_LOW).size());
        dao.close();
        // A new dao on the same file reads the rows back from disk; the list add wrote one row per
        // string, hence three rows in all.
        dao = new DefaultAcLogDao(RuntimeEnvironment.getApplication(), "agalog_stat.db", "");
        assertEquals(new HashSet<>(Arrays.asList("two", "three")),
                new HashSet<>(dao.fetch(2001, STAT_PRIORITY_LOW).values()));
        assertEquals(3, dao.getCount());
    }
}
