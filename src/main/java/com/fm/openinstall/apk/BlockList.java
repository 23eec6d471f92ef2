/*
 * Maps each pair ID from an APK Signing Block to its raw value. Adding the same ID again replaces
 * the earlier value.
 */
package com.fm.openinstall.apk;

import java.util.HashMap;

/**
 * APK签名块中的 ID-Value 对
 *
 */
public class BlockList {

    private final HashMap<Integer, byte[]> blocks = new HashMap<>();

    public void add(int id, byte[] value) {
        blocks.put(id, value);
    }

    /**
     * @return the value stored under id, or null
     */
    public byte[] get(int id) {
        return blocks.get(id);
    }
}
