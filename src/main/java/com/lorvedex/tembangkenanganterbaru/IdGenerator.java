/*
 * Counts from 1 under a lock, so concurrent callers always get distinct ids; the count restarts
 * with the process.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Request codes, one per PendingIntent, so that no two of them replace each other.
 */
public class IdGenerator {
    private static int lastId;

    public static synchronized int nextId() {
        return ++lastId;
    }
}
