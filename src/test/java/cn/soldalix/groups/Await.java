package cn.soldalix.groups;

import android.os.Looper;

import cn.soldalix.groups.logic.transport.http.base.NetEvent;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A listener that a test waits on: it runs the main looper, where volley delivers, until the
 * event has come.
 */
public final class Await implements NetEvent.ResponseListener {

    private NetEvent event;

    @Override
    public void onResponse(NetEvent event) {
        this.event = event;
    }

    public NetEvent event() throws InterruptedException {
        until(() -> event != null);
        return event;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertNotNull("timed out", condition.getAsBoolean() ? Boolean.TRUE : null);
    }
}
