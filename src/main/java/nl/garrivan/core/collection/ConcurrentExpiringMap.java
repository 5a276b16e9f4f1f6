package nl.garrivan.core.collection;

import com.google.common.collect.ForwardingConcurrentMap;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import nl.garrivan.core.Preconditions;

/**
 * A thread-safe ConcurrentMap implementation with expiration per key/value pair. For more details about concurrent
 * maps, see {@link ConcurrentMap}. When a key/value pair expires, a provided listener is notified.
 * 
 * <p>
 * All methods are un-synchronized.
 * 
 * <p>
 * This implementation schedules one expiration task per key/value pair on the given ScheduledThreadPoolExecutor.
 * 
 * @param <K> The map key type.
 * @param <V> The map value type.
 */
@Deprecated
public final class ConcurrentExpiringMap<K, V> extends ForwardingConcurrentMap<K, V> {

    /**
     * Listener that gets called when a key/value pair expires.
     * 
     * @param <K> The map key type.
     * @param <V> The map value type.
     */
    public interface IMapExpirationListener<K, V> {

        /**
         * Called when a key/value pair expires.
         * 
         * @param key the key.
         * @param value the value.
         */
        void expired(final K key, final V value);
    }

    private final long duration;
    private final TimeUnit unit;
    private final IMapExpirationListener<K, V> listener;
    private final ScheduledThreadPoolExecutor executor;
    private final ConcurrentMap<K, V> delegate = new ConcurrentHashMap<K, V>();
    /**
     * Holds at most one pending expiration task per key, because every schedule cancels the task it
     * replaces.
     */
    private final ConcurrentMap<K, Future<?>> futures = new ConcurrentHashMap<K, Future<?>>();

    /**
     * Constructs a ConcurrentExpiringMap with the given parameters.
     * 
     * @param duration the time to wait before each key/value pair is removed.
     * @param unit the time unit for the duration parameter.
     * @param listener the listener that is notified when a key/value pair expires.
     * @param executor the executor that runs the expiration tasks.
     */
    public ConcurrentExpiringMap(final long duration, final TimeUnit unit, final IMapExpirationListener<K, V> listener, final ScheduledThreadPoolExecutor executor) {
        // The duration must be positive; the unit, listener and executor must not be null.
        Preconditions.checkArgument(duration > 0);
        this.duration = duration;
        this.unit = Objects.requireNonNull(unit);
        this.listener = Objects.requireNonNull(listener);
        this.executor = Objects.requireNonNull(executor);
    }

    /** {@inheritDoc} */
    @Override
    public V put(final K key, final V value) {
        // Each put cancels the old task and schedules a fresh one, so every put restarts the
        // timer.
        final V result = putWithoutExpiration(key, value);
        scheduleExpirationTask(key);
        return result;
    }
    /**
     * Puts the key/value pair without scheduling its expiration; a pending expiration of the key is cancelled.
     * 
     * @param key the key.
     * @param value the value.
     * @return the previous value of the key, or null if there was none.
     */
    public V putWithoutExpiration(K key, V value) {
        cancelExpirationTask(key);
        return delegate.put(key, value);
    }

    /** {@inheritDoc} */
    @Override
    public V putIfAbsent(final K key, final V value) {
        // The timer restarts even when the key was present and its value was kept.
        cancelExpirationTask(key);
        final V result = delegate.putIfAbsent(key, value);
        scheduleExpirationTask(key);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void putAll(final Map<? extends K, ? extends V> map) {
        // All old tasks are cancelled before the put and new ones are scheduled after it, so no
        // old task can remove a new value.
        for (final K key : map.keySet()) {
            cancelExpirationTask(key);
        }
        delegate.putAll(map);
        for (final K key : map.keySet()) {
            scheduleExpirationTask(key);
        }
    }

    /** {@inheritDoc} */
    @Override
    public V replace(final K key, final V value) {
        cancelExpirationTask(key);
        final V result = delegate.replace(key, value);
        // A new task is only scheduled if the key was present; otherwise there is nothing to
        // expire.
        if (result != null) {
            scheduleExpirationTask(key);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean replace(final K key, final V oldValue, final V newValue) {
        final boolean result = delegate.replace(key, oldValue, newValue);
        // Only a replaced value restarts the timer; a failed replace keeps the pending expiration.
        if (result) {
            cancelExpirationTask(key);
            scheduleExpirationTask(key);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        // Tasks already running finish, because cancel(false) does not interrupt them. They find
        // no value, so the listener is not called.
        delegate.clear();
        for (Future<?> future : futures.values()) {
            future.cancel(false);
        }
        futures.clear();
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public V remove(final Object key) {
        // The unchecked cast is harmless: the key is only used for map lookups.
        cancelExpirationTask((K) key);
        return delegate.remove(key);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(final Object key, final Object value) {
        // The expiration is only cancelled when an entry was actually removed.
        final boolean result = delegate.remove(key, value);
        if (result) {
            cancelExpirationTask((K) key);
        }
        return result;
    }

    /**
     * Resets the timeout of the given key. If the key does not exists nothing gets done.
     * 
     * @param key the key of the keyValuePair for which the timeout has to be reset.
     */
    public void resetTimeout(final K key) {
        // For an absent key a task is still scheduled; when it fires it finds no value and does
        // not call the listener.
        cancelExpirationTask(key);
        scheduleExpirationTask(key);
    }

    /** {@inheritDoc} */
    @Override
    protected ConcurrentMap<K, V> delegate() {
        return this.delegate;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object object) {
        // Equal maps need the same entries, duration, unit and listener; the executor is not
        // compared.
        if (!super.equals(object)) {
            return false;
        }
        if (!(object instanceof ConcurrentExpiringMap)) {
            return false;
        }
        final ConcurrentExpiringMap<?, ?> other = (ConcurrentExpiringMap<?, ?>) object;
        if (other.duration != this.duration) {
            return false;
        }
        if (other.unit != this.unit) {
            return false;
        }
        return other.listener.equals(this.listener);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Truncating the long only affects the hash spread, not correctness.
        hash += (int) this.duration;
        hash += this.unit.hashCode();
        hash += this.listener.hashCode();
        return hash;
    }

    private void scheduleExpirationTask(final K key) {
        final AtomicReference<Future<?>> own = new AtomicReference<>();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Only the key's current task expires it, under the key's lock in futures, so a task
                // that a put cancelled or replaced once it had started leaves the new value alone.
                final AtomicReference<V> value = new AtomicReference<>();
                futures.computeIfPresent(key, (k, current) -> {
                    if (current != own.get()) {
                        return current;
                    }
                    value.set(delegate.remove(key));
                    return null;
                });
                // The listener is only called if the key still had a value when the task ran.
                if (value.get() != null) {
                    listener.expired(key, value.get());
                }
            }
        };
        // Replaces any future stored for the key, also one that a concurrent put stored after this
        // caller cancelled, and cancels it; the task waits for this to know its own future.
        this.futures.compute(key, (k, previous) -> {
            if (previous != null) {
                previous.cancel(false);
            }
            own.set(executor.schedule(task, this.duration, this.unit));
            return own.get();
        });
    }

    private void cancelExpirationTask(final K key) {
        final Future<?> future = this.futures.remove(key);
        if (future != null) {
            future.cancel(false);
        }
        // Removes cancelled tasks from the executor queue so they do not pile up; this runs on
        // every cancel.
        this.executor.purge();

    }
}
