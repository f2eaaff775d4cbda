// Stand-in of the Kingdee Cosmic platform: a named lock shared by all threads of this JVM (one node, so no lock server).
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new HashMap<>();

    private final ReentrantLock lock;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        synchronized (LOCKS) {
            return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
        }
    }

    /** Waits up to the given milliseconds for the lock; true when this thread holds it. */
    public boolean tryLock(long waitMillis) {
        try {
            return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases the lock if this thread holds it. */
    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
