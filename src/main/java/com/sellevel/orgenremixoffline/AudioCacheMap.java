package com.sellevel.orgenremixoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by source URI, oldest first. Past its capacity the map drops its oldest
 * item and deletes that item's file. The loader and the saver run on worker threads, so every
 * access is synchronized.
 */
public class AudioCacheMap {

    public interface DeletionListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 the loop in put still keeps one item, so EMPTY holds at most the newest key
     * that was set in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before the call, so another thread may swap them
     * at any time.
     */
    public volatile StatusListener statusListener;
    public volatile DeletionListener deletionListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeletionListener deletionListener) {
        this.capacity = capacity;
        this.deletionListener = deletionListener;
    }

    /**
     * Returns the item of the key, adding a new one (and evicting past the capacity) when the key
     * is unknown.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Removing before putting moves a known key to the newest end; a plain put on a LinkedHashMap
     * keeps its old place. With capacity 2 and items a, b: put(a) gives b, a; then put(c) gives b,
     * a, c and evicts b. The loop never drops the last item, so the item just put survives even at
     * capacity 0. Any setter can evict, because obtain adds unknown keys.
     */
    private void put(String key, CacheItem item) {
        items.remove(key);
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && items.size() > 1) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(entry.getValue().path);
            // An empty path means no file, so nothing is deleted and the listener is not told. The
            // listener runs on the caller's thread while the map's lock is held.
            if (entry.getValue().path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                DeletionListener listener = deletionListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), entry.getValue().path, deleted);
                }
            }
        }
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * An unknown key reads the defaults of CacheItem.empty() and is not added.
     */
    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).downloaded = flag;
    }

    /**
     * The listener is called after the lock is released, so it can call back into the map.
     */
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Two separate locks: another thread can see the new size with the old status in between.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * A known key returns the stored item itself, so changes to it change the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The folder for downloaded audio.
     */
    public String getFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in the folder named after the URI's last segment, with a number added before the
     * extension while that name is taken on disk or by another item.
     */
    public synchronized String allocatePath(String uri) {
        // The path is not recorded here, so until setPath stores it another call can return the
        // same one. If song.mp3 is taken, song-1.mp3 and then song-2.mp3 are tried. A leading dot
        // is not an extension: .hidden becomes .hidden-1.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getFolder(), name);
        for (int i = 1; file.exists() || isTaken(file.getAbsolutePath()); i++) {
            file = new File(getFolder(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every item of the other map into this one, replacing the items of the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The two locks are held one after the other, never together, so two maps merging into
        // each other cannot deadlock. Items are shared, not copied; each becomes the newest in
        // turn and can evict, and delete the files of, this map's older items.
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the map kept in the app's private file of that name.
     * @throws java.io.FileNotFoundException when there is no such file.
     * @throws IOException when the file can't be read.
     */
    public static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // A read of 0 or -1 ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // Items go through put, so a file with more items than the default capacity keeps the last
        // ones and deletes the files of those it evicts.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = json.getString("path");
                item.size = json.getInt("size");
                item.downloaded = json.getBoolean("downloaded");
                item.status = CacheItem.CacheItemStatus.valueOf(json.getString("status"));
                map.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    public synchronized void write(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Written oldest first, so read restores the same eviction order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("size", item.size).put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
