package com.veldenia.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide store for objects that cannot travel in a Parcel: put gives a key to send instead,
 * remove takes the object back.
 */
public class DataCache {
    private static final DataCache INSTANCE = new DataCache();

    private final Map<String, Object> _data = new HashMap<>();

    public static DataCache getInstance() {
        return INSTANCE;
    }

    public synchronized String put(Object value) {
        String key = UUID.randomUUID().toString();
        _data.put(key, value);
        return key;
    }

    public synchronized Object remove(String key) {
        return _data.remove(key);
    }
}
