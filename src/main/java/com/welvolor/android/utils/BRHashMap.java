package com.welvolor.android.utils;

import java.util.LinkedHashMap;

/**
 * Request parameters, kept in the order they are put; put returns the map so calls chain.
 */
public class BRHashMap extends LinkedHashMap<String, Object> {
    public BRHashMap() {
    }

    public BRHashMap(String key, Object value) {
        put(key, value);
    }

    /**
     * Returning the map lets calls chain, but the old value of the key is no longer returned. A
     * key put again keeps its first position and takes the new value.
     */
    @Override
    public BRHashMap put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
