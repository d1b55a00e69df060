/*
 * Checks StatService's timers on the Robolectric main looper. A registered AbstractStat is flushed
 * and sent at its own intervals, and registering it again after unregisterStat resumes it. After
 * stopStat nothing stays scheduled. Time moves only through idleFor, so the counts are exact.
 */
package cn.melbenex.library.aclog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatServiceTest {
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        // Stops the service even when an assert fails, so no timers carry over to the next test.
        StatService.stopStat();
    }

    @Test
    public void flushAndBothSendsRunAtTheirIntervalsUntilStopped() {
        StatService.startStat(RuntimeEnvironment.getApplication(), Looper.getMainLooper());
        AbstractStat stat = new AbstractStat() {
            @Override
            public void flush() {
                calls.add("flush");
            }

            @Override
            public void send(int priority) {
                calls.add("send" + priority);
            }

            @Override
            public int logFlushInterval() {
                return 5000; // raised to the 10 s floor
            }

            @Override
            public int highPrioritySendInterval() {
                return 40000;
            }

            @Override
            public int lowPrioritySendInterval() {
                return 120000;
            }
        };
        StatService.registerStat(stat);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Over 120 s, a flush every 10 s gives 12 and a high send every 40 s gives 3 (at 40, 80
        // and 120 s). A low send every 120 s gives 1.
        looper.idleFor(Duration.ofSeconds(120));
        assertEquals(12, Collections.frequency(calls, "flush"));
        assertEquals(3, Collections.frequency(calls, "send" + StatPriority.STAT_PRIORITY_HIGH));
        assertEquals(1, Collections.frequency(calls, "send" + StatPriority.STAT_PRIORITY_LOW));

        // Unregistered, the stat may be registered again and runs from then on.
        StatService.unregisterStat(stat);
        StatService.registerStat(stat);
        // Ten seconds reach the flush interval but not the 40 s high send, so only the flush count
        // grows; the total checked after stopping shows no send ran.
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(13, Collections.frequency(calls, "flush"));

        StatService.stopStat();
        // Duration.ZERO here means the looper has no task scheduled at all.
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        looper.idleFor(Duration.ofMinutes(10));
        // 12 + 3 + 1 + 1 = 17: nothing ran in the ten minutes after stopStat.
        assertEquals(17, calls.size());
    }
}
