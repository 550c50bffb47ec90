/*
 * Holds recent scored values in a priority queue ordered by insertion time, so polling always
 * removes the oldest, while getBest picks the highest score among the values still held. Each add
 * first drops the oldest entry once the queue holds capacity entries, then purges anything at
 * least maxAgeMillis old; getBest purges too, returns the best value and empties the buffer. All
 * public methods are synchronized on the instance that owns the shared queue.
 */
package com.qualevik.sdk.face;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class ScoreBuffer<T> {

    /**
     * Natural ordering compares by score and is used only by Collections.max; the queue itself
     * orders entries with TimeComparator.
     */
    class Entry<TT> implements Comparable {
        public TT value;
        public float score;
        public long timestamp;

        @Override
        public int compareTo(@NonNull Object o) {
            Entry p = (Entry)o;
            return compareScore(p);
        }

        public Entry(TT value, float score, long timestamp) {
            this.value = value;
            this.score = score;
            this.timestamp = timestamp;
        }

        public int compareScore(@NonNull Entry p) {
            return (score < p.score) ? -1 : ((score == p.score) ? 0 : 1);
        }
    }
    private class TimeComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareTimestamps((Entry)o1, (Entry)o2);
        }

        public int compareTimestamps (Entry a, Entry b) {
            return (a.timestamp < b.timestamp) ? -1 : ((a.timestamp == b.timestamp) ? 0 : 1);
        }
    }

    private PriorityQueue<Entry<T>> entries;

    private int capacity;
    private long maxAgeMillis;

    public ScoreBuffer (int capacity, long maxAgeMillis) {
        this.capacity = capacity;
        this.maxAgeMillis = maxAgeMillis;
        // A capacity below 1 makes the PriorityQueue constructor throw IllegalArgumentException.
        entries = new PriorityQueue<Entry<T>>(capacity, new TimeComparator());
    }

    public synchronized void clear () {
        entries.clear();
    }

    public synchronized T  getBest () {
        evictExpired();
        try {
            if (entries.size() > 0) {
                // Among entries with equal top scores, the one returned depends on the queue's
                // iteration order.
                Entry<T> best = Collections.max(entries);
                // Clearing after selection means a second call returns null until new values are
                // added.
                entries.clear();
                return ((best != null) ? best.value : null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized void add(T value, float score) {
        // Values scored exactly 0 are never stored.
        if (score == 0) {
            return;
        }
        // remove the oldest entry from the front of the queue if exceeding the buffer size limit
        if (entries.size() >= capacity) {
            // Example: with capacity 3 holding timestamps 10, 20 and 30, adding at 40 polls the
            // entry from 10 first.
            entries.poll();
        }
        entries.add(new Entry<T>(value, score, System.currentTimeMillis()));
        // remove items if too old
        evictExpired();
    }

    private void evictExpired () {
        List<Entry<T>> toRemove = new ArrayList<>();
        long timeNow = System.currentTimeMillis();
        for (Entry<T> entry : entries) {
            // Example: with maxAgeMillis 1000, an entry stamped 5000 is removed once the clock
            // reaches 6000; with maxAgeMillis 0 or less, even the value just added is removed at
            // once.
            if (timeNow - entry.timestamp >= maxAgeMillis) {
                toRemove.add(entry);
            }
        }
        // Removal happens after the loop because changing the queue while iterating it would throw
        // ConcurrentModificationException.
        entries.removeAll(toRemove);
    }

}
