/*
 * Wraps a SnappyDB store named "car", kept in a folder on external storage, and reads and writes
 * strings, string arrays, Serializable objects and Gson JSON by key. The constructor opens the
 * store once. If opening fails, _db stays null and every later call does nothing, returning null,
 * an empty list or an empty array. Library errors are caught inside each method, so callers see a
 * missing value rather than an exception.
 */
package com.soldavo.cloudcompanion.core;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.snappydb.DB;
import com.snappydb.SnappyDB;
import com.snappydb.SnappydbException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Database {
    private DB _db;
    Gson _gson;

    public Database(Context context) {
        try {
            File storageDirectory = Environment.getExternalStorageDirectory();
            File projectPath = new File(storageDirectory.getPath() + "/cloudcompanion/data2");
            if (!projectPath.exists())
                projectPath.mkdir();

            _db = new SnappyDB.Builder(context).directory(projectPath.toString())
                    .name("car").build();

            // Gson is built after the store, so if opening throws, _gson stays null; putJson and
            // getJson then fail inside their catch blocks, storing nothing and returning null.
            _gson = new Gson();
        } catch (SnappydbException e) {
        }
    }

    public void del(String key) {
        try {
            if (_db != null)
                _db.del(key);
        } catch (SnappydbException e) {
        }
    }

    /**
     * Stores obj as its Gson JSON text through put(String, String), so the value can be read back
     * with getJson or as raw text with get(key).
     */
    public void putJson(String key, Serializable obj) {
        try {
            String str = _gson.toJson(obj);
            put(key, str);
        } catch (Exception ex) {
        }
    }

    public <T extends Serializable> T getJson(String key, Class<T> clazz) {
        T ret = null;
        try {
            // A missing key gives null here, and Gson turns a null string into a null result.
            String str = get(key);
            ret = _gson.fromJson(str, clazz);
        } catch (Exception ex) {
        }
        return ret;
    }

    public void put(String key, String value) {
        try {
            if (_db != null)
                _db.put(key, value); //storing the string
        } catch (SnappydbException e) {
        }
    }

    public String get(String key) {
        String ret = null;
        try {
            if (_db != null)
                ret = _db.get(key);
        } catch (SnappydbException e) {
        }
        return ret;
    }

    public void put(String key, String[] value) {
        try {
            if (_db != null)
                _db.put(key, value);
        } catch (SnappydbException e) {
        }
    }

    public ArrayList<String> getArray(String key) {
        String[] ret = null;
        try {
            if (_db != null)
                ret = _db.getObjectArray(key, String.class);
        } catch (SnappydbException e) {
        }

        // Never returns null: a missing key or a failed read gives an empty list, otherwise a
        // modifiable copy of the stored array.
        if (ret == null)
            return new ArrayList<String>();
        return new ArrayList<String>(Arrays.asList(ret));
    }

    public void close() {
        try {
            // Checking isOpen makes a second close a no-op.
            if (_db != null && _db.isOpen())
                _db.close();
        } catch (SnappydbException e) {
        }
    }

    public String[] findKeys(String key) {
        String[] ret = new String[0];
        try {
            // Finds keys that start with the given prefix; on failure the empty array above is
            // returned.
            if (_db != null)
                ret = _db.findKeys(key);
        } catch (SnappydbException e) {
        }
        return ret;
    }

    public void put(String key, Serializable value) {
        try {
            if (_db != null)
                _db.put(key, value);
        } catch (SnappydbException e) {
        }
    }

    public <T extends Serializable> T get(String key, Class<T> c) {
        T ret = null;
        try {
            if (_db != null)
                ret = _db.get(key, c);
        } catch (SnappydbException ex) {
            ex.printStackTrace();
        }
        return ret;
    }


}
