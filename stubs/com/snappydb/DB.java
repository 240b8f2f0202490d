// Stand-in for SnappyDB's key-value store API (an Android library with native code that can't load
// here): only the members core.Database calls.
package com.snappydb;

import java.io.Serializable;

public interface DB {
    void put(String key, String value) throws SnappydbException;

    void put(String key, Serializable value) throws SnappydbException;

    void put(String key, Serializable[] value) throws SnappydbException;

    String get(String key) throws SnappydbException;

    <T extends Serializable> T get(String key, Class<T> className) throws SnappydbException;

    <T extends Serializable> T[] getObjectArray(String key, Class<T> className) throws SnappydbException;

    void del(String key) throws SnappydbException;

    String[] findKeys(String prefix) throws SnappydbException;

    boolean isOpen() throws SnappydbException;

    void close() throws SnappydbException;
}
