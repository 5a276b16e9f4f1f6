/*
 * Checks SoftwareBus, which delivers pushed IPublishable objects, on its own thread named
 * SoftwareBus, to the @Subscribe methods of registered objects. Deliveries pass through an IFilter
 * given at registration or implemented by the subscriber itself. Tests start the bus, register
 * subscribers, push data and call waitUntilIdle before reading results. stop runs after each test
 * to end the thread, and it returns how many items were still queued.
 */
package nl.garrivan.core.softwarebus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SoftwareBusTest {

    /**
     * Pushed data must implement IPublishable; the subclass LoudPing shows that Ping subscribers
     * also receive subclasses.
     */
    public static class Ping implements IPublishable {
        final String text;

        Ping(String text) {
            this.text = text;
        }
    }

    public static class LoudPing extends Ping {
        LoudPing(String text) {
            super(text);
        }
    }

    /**
     * Copy-on-write lists, because the bus thread writes while the test thread reads.
     */
    public static class Recorder {
        final List<String> seen = new CopyOnWriteArrayList<>();
        final List<String> threads = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Ping ping) {
            seen.add(ping.text);
            threads.add(Thread.currentThread().getName());
        }
    }

    /**
     * A subscriber that is itself an IFilter filters its own deliveries, here dropping texts that
     * start with "secret".
     */
    public static class SecretFilter extends Recorder implements IFilter {
        @Override
        public boolean matches(IPublishable publishableObject) {
            return !((Ping) publishableObject).text.startsWith("secret");
        }
    }

    public static class Overriding extends Recorder {
        @Override
        @Subscribe
        public void on(Ping ping) {
            super.on(ping);
        }
    }

    public static class Thrower {
        @Subscribe
        public void on(Ping ping) {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Holds the bus thread for ten seconds so that later data stays queued; entered tells the test
     * the first item is being delivered.
     */
    public static class Blocker {
        final CountDownLatch entered = new CountDownLatch(1);

        @Subscribe
        public void on(Ping ping) throws InterruptedException {
            entered.countDown();
            Thread.sleep(10_000);
        }
    }

    /**
     * Subscribes to a String, which is not IPublishable, so registration is refused.
     */
    public static class Bad {
        @Subscribe
        public void on(String text) {
        }
    }

    private final SoftwareBus bus = new SoftwareBus();

    @AfterEach
    void stop() {
        bus.stop();
    }

    @Test
    void deliversToSubscribersThroughFilters() throws Exception {
        bus.start();
        Recorder all = new Recorder();
        SecretFilter selfFiltered = new SecretFilter();
        Recorder none = new Recorder();
        bus.registerSubscriber(all);
        bus.registerSubscriber(selfFiltered);
        // A filter that rejects everything means this recorder never receives anything.
        bus.registerSubscriber(none, p -> false);
        Overriding overriding = new Overriding();
        bus.registerSubscriber(overriding);

        bus.pushData(new Ping("a"));
        bus.pushData(new LoudPing("b"));
        bus.pushData(new Ping("secret"));
        // Delivery is asynchronous, so the test waits up to five seconds for the queue to empty
        // before asserting.
        bus.waitUntilIdle(5000);
        assertEquals(Arrays.asList("a", "b", "secret"), all.seen);
        // Every delivery runs on the bus thread, not the thread that pushed.
        assertEquals(Collections.nCopies(3, "SoftwareBus"), all.threads);
        assertEquals(Arrays.asList("a", "b"), selfFiltered.seen);
        assertEquals(Collections.emptyList(), none.seen);
        // an overridden subscribe method is called once, as its override
        assertEquals(Arrays.asList("a", "b", "secret"), overriding.seen);

        bus.unregisterSubscriber(all);
        bus.pushData(new Ping("c"));
        bus.waitUntilIdle(5000);
        assertEquals(Arrays.asList("a", "b", "secret"), all.seen);
        assertEquals(Arrays.asList("a", "b", "c"), selfFiltered.seen);
    }

    @Test
    void throwingSubscriberReachesHandlerAndBusGoesOn() throws Exception {
        bus.start();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Subscriber exceptions reach the handler wrapped in InvocationTargetException, and the
        // next subscriber and the next item are still served.
        bus.setUncaughtExceptionHandler((thread, e) -> errors.add(e));
        Recorder recorder = new Recorder();
        bus.registerSubscriber(new Thrower());
        bus.registerSubscriber(recorder);

        bus.pushData(new Ping("a"));
        bus.pushData(new Ping("b"));
        bus.waitUntilIdle(5000);
        // Two pings give two errors, one per delivery to the Thrower.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0) instanceof InvocationTargetException);
        assertEquals("boom", errors.get(0).getCause().getMessage());
        assertEquals(Arrays.asList("a", "b"), recorder.seen);
    }

    @Test
    void subscribeMethodNeedsOnePublishable() {
        assertThrows(IllegalArgumentException.class, () -> bus.registerSubscriber(new Bad()));
    }

    @Test
    void stopCountsUndeliveredAndLaterDataIsDropped() throws Exception {
        bus.start();
        Blocker blocker = new Blocker();
        bus.registerSubscriber(blocker);
        bus.pushData(new Ping("a"));
        bus.pushData(new Ping("b"));
        bus.pushData(new Ping("c"));
        assertTrue(blocker.entered.await(5, TimeUnit.SECONDS));
        // While the first ping is blocked, b and c stay queued, so stop returns 2.
        assertEquals(2, bus.stop());

        // Data pushed while the bus is stopped is discarded and not kept for the next start, so
        // the new recorder sees only d.
        bus.pushData(new Ping("after stop"));
        bus.start();
        Recorder recorder = new Recorder();
        bus.registerSubscriber(recorder);
        bus.pushData(new Ping("d"));
        bus.waitUntilIdle(5000);
        assertEquals(Arrays.asList("d"), recorder.seen);
    }
}
