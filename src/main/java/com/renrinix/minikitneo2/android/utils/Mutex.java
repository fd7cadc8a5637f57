package com.renrinix.minikitneo2.android.utils;

/**
 * A single wake-up signal between threads. unlock raises it from any thread; repeated unlocks
 * before it is taken count once.
 */
public class Mutex {

    private boolean isSignalled = false;

    /**
     * Waits until the signal is raised, then takes it.
     */
    public synchronized void lock() {
        while (!isSignalled) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
        isSignalled = false;
    }

    public synchronized void unlock() {
        isSignalled = true;
        notifyAll();
    }

    /**
     * Takes the signal if it is raised, without waiting.
     */
    public synchronized void safeLock() {
        isSignalled = false;
    }
}
