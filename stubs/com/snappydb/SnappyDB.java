// Stand-in for SnappyDB: a file-backed store. Every write saves the whole map to <directory>/<name>.db,
// so what one instance writes, the next one opened on the same directory and name reads.
package com.snappydb;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps every entry in one Java-serialized HashMap file, reloading it under a JVM-wide lock before
 * each read and rewriting the whole file on each write, unlike SnappyDB, which keeps entries in
 * LevelDB with Kryo serialization.
 */
public class SnappyDB implements DB {
    private static final Object LOCK = new Object();
    private final File _file;
    private HashMap<String, Serializable> _map;

    private SnappyDB(File file) throws SnappydbException {
        _file = file;
        synchronized (LOCK) {
            _map = load();
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Serializable> load() throws SnappydbException {
        if (!_file.exists())
            return new HashMap<String, Serializable>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(_file))) {
            return (HashMap<String, Serializable>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SnappydbException("can't read " + _file + ": " + e);
        }
    }

    private void write(String key, Serializable value) throws SnappydbException {
        checkOpen();
        synchronized (LOCK) {
            _map = load();
            if (value == null)
                _map.remove(key);
            else
                _map.put(key, value);
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file))) {
                out.writeObject(_map);
            } catch (IOException e) {
                throw new SnappydbException("can't write " + _file + ": " + e);
            }
        }
    }

    private Serializable read(String key) throws SnappydbException {
        checkOpen();
        synchronized (LOCK) {
            _map = load();
            Serializable value = _map.get(key);
            if (value == null)
                throw new SnappydbException("Failed to get key: " + key + ". NotFound");
            return value;
        }
    }

    private void checkOpen() throws SnappydbException {
        if (_map == null)
            throw new SnappydbException("database is closed");
    }

    @Override
    public void put(String key, String value) throws SnappydbException {
        write(key, value);
    }

    @Override
    public void put(String key, Serializable value) throws SnappydbException {
        write(key, value);
    }

    @Override
    public void put(String key, Serializable[] value) throws SnappydbException {
        write(key, value);
    }

    @Override
    public String get(String key) throws SnappydbException {
        return get(key, String.class);
    }

    @Override
    public <T extends Serializable> T get(String key, Class<T> className) throws SnappydbException {
        Serializable value = read(key);
        if (!className.isInstance(value))
            throw new SnappydbException("key " + key + " holds no " + className.getName());
        return className.cast(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T[] getObjectArray(String key, Class<T> className) throws SnappydbException {
        Serializable value = read(key);
        if (!(value instanceof Object[]))
            throw new SnappydbException("key " + key + " holds no array");
        Object[] values = (Object[]) value;
        T[] ret = (T[]) Array.newInstance(className, values.length);
        for (int i = 0; i < values.length; i++)
            ret[i] = className.cast(values[i]);
        return ret;
    }

    @Override
    public void del(String key) throws SnappydbException {
        write(key, null);
    }

    @Override
    public String[] findKeys(String prefix) throws SnappydbException {
        checkOpen();
        List<String> keys = new ArrayList<String>();
        synchronized (LOCK) {
            _map = load();
            for (String key : _map.keySet())
                if (key.startsWith(prefix))
                    keys.add(key);
        }
        Collections.sort(keys);
        return keys.toArray(new String[0]);
    }

    @Override
    public boolean isOpen() {
        return _map != null;
    }

    @Override
    public void close() {
        // Only marks this instance closed, since no file or handle stays open between calls,
        // unlike SnappyDB, which closes its native LevelDB database here.
        _map = null;
    }

    public static class Builder {
        private String _directory;
        private String _name = "snappydb";

        public Builder(Context context) {
            _directory = context.getFilesDir().getPath();
        }

        public Builder directory(String directory) {
            _directory = directory;
            return this;
        }

        public Builder name(String name) {
            _name = name;
            return this;
        }

        public DB build() throws SnappydbException {
            File dir = new File(_directory);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new SnappydbException("can't make " + dir);
            // The store is a single file named <name>.db, where SnappyDB opens a LevelDB database
            // directory at <directory>/<name>.
            return new SnappyDB(new File(dir, _name + ".db"));
        }
    }
}
