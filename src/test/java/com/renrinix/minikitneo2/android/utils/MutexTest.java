/*
 * Treats Mutex as a signal rather than a lock: unlock() leaves a signal that the next lock()
 * consumes, repeated unlocks with no taker do not stack, and safeLock() never blocks, consuming a
 * pending signal if there is one.
 */
package com.renrinix.minikitneo2.android.utils;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MutexTest {

    @Test
    public void unlockWakesTheWaitingThreadOncePerSignal() throws Exception {
        final Mutex mutex = new Mutex();
        final CountDownLatch passes = new CountDownLatch(2);
        Thread waiter = new Thread() {
            @Override
            public void run() {
                mutex.lock();
                passes.countDown();
                mutex.lock();
                passes.countDown();
            }
        };
        // Two unlocks before anyone takes the signal count once: the second lock() waits.
        mutex.unlock();
        mutex.unlock();
        waiter.start();
        // A false result after 300 ms shows the waiter blocked in its second lock(): the count
        // went from 2 to 1 and stays there.
        assertFalse(passes.await(300, TimeUnit.MILLISECONDS));
        assertEquals(1, passes.getCount());

        // A third unlock, made while the waiter is blocked, releases it, so the count reaches 0.
        mutex.unlock();
        assertTrue(passes.await(1, TimeUnit.SECONDS));
        waiter.join(1000);
    }

    @Test
    public void safeLockTakesTheSignalWithoutWaiting() throws Exception {
        final Mutex mutex = new Mutex();
        // On a new Mutex safeLock() returns at once with no signal pending; the second call takes
        // the signal left by unlock(), so the waiter finds none.
        mutex.safeLock();
        mutex.unlock();
        mutex.safeLock();
        Thread waiter = new Thread() {
            @Override
            public void run() {
                mutex.lock();
            }
        };
        waiter.start();
        waiter.join(300);
        assertTrue("the signal was taken by safeLock", waiter.isAlive());
        mutex.unlock();
        waiter.join(1000);
        assertFalse(waiter.isAlive());
    }
}
