/*
 * Keeps an in-memory map from audio URIs to cache entries, starts helper services that download
 * files and load, save or update named cache files, and republishes their replies as local
 * broadcasts. Callers bind to the service or send it action intents. startDownload queues a
 * FileDownloader request, adds the URI to a pending set and bumps a counter that keeps the service
 * in the foreground. Four inner receivers handle the helpers' replies and update the map, the
 * pending set and the counter. A static registry holds maps by cache file name, and the
 * savingFileName and loadingFileName guards stop a second save or load of the same name while one
 * is in flight.
 */
package com.sellevel.orgenremixoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * An empty value means no cache file has been adopted yet. switchTo tests for that case, and
     * startSaver ignores an empty name, so nothing is saved until a file is adopted.
     */
    private String currentFileName = "";
    /**
     * A load waiting for the save in flight to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoad clears it once that name is loaded.
     */
    private String pendingFileName = "";
    /**
     * Name whose save is in flight. startSaver skips a request for the same name, and a saver
     * reply clears it to "". It is null until onCreate sets it to "".
     */
    private String savingFileName;
    /**
     * Name whose load is in flight, guarded in startLoad the same way that savingFileName guards
     * saves. Loader replies for any other name are ignored.
     */
    private String loadingFileName;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs with a download queued or running. It is created lazily and set back to null whenever
     * it empties, so isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener statusListener;
    /**
     * Static, so it outlives any one service instance within the process. It is created on the
     * first registerCache call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Raised once per queued download and lowered by the receivers when a download ends. When it
     * reaches 0 the service saves and leaves the foreground. It is clamped so it never goes below
     * 0.
     */
    private int activeDownloads;
    /**
     * Stamped on every status change, merge and load. hasUnsavedChanges compares it with
     * lastSavedTime.
     */
    private long lastActivityTime;
    /**
     * Set only by a matching SAVED reply, to the start time of that save.
     */
    private long lastSavedTime;
    /**
     * When the save in flight started. Its SAVED reply moves lastSavedTime to this time, so changes
     * made while it runs still count as unsaved.
     */
    private long savingStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Given to each map that this service creates or adopts. A successful deletion becomes a
     * DELETED broadcast. A failed one becomes an ERROR broadcast whose message is the
     * unable_to_delete_file string with the path.
     */
    private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            // deleted reports whether the file at path was removed for key.
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the service object is constructed. onCreate replaces it only when it is null or
     * the AudioCacheMap.EMPTY sentinel.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deletionListener);
    /**
     * Installed as the statusListener of the current map. Every status change reported by the map
     * passes through here.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            // Stamping the time here is what makes hasUnsavedChanges see the change and lets
            // saveCurrentCache start a save.
            lastActivityTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.sellevel.orgenremixoffline.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name, so receivers compare it with name() values.
            broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    public AudioCacheService() {
    }

    /**
     * Every map created by this service uses this capacity.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Called only from startDownload, once for each queued download. The counter rises even when
     * the notification is already up, so each later completion reply can lower it once. Reusing
     * the same id updates the one notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A non-null map replaces any map under that name, and a null
     * map removes the entry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                if (cacheRegistry == null) {
                    cacheRegistry = new ConcurrentHashMap<>();
                }
                if (cacheRegistry != null) {
                    if (cache != null) {
                        cacheRegistry.put(fileName, cache);
                    } else {
                        cacheRegistry.remove(fileName);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, and for names with no
     * entry.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName == null) return null;
        if (fileName.length() <= 0) return null;
        if (cacheRegistry == null) return null;
        return cacheRegistry.get(fileName);
    }

    /**
     * Stores the flag "notfound_" plus the name in the private "AudioCacheService" preferences.
     * mergeAndDelete reads the flag and skips that name. apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    if (prefsEditor != null) {
                        prefsEditor.putBoolean("notfound_" + fileName, true);
                        prefsEditor.apply();
                    }
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so the registry holds it under
     * that name from then on. The start time is recorded so that the SAVED reply can set
     * lastSavedTime to it.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                if (cache != null) {
                    // Only a request for the same name is refused while it is in flight. A save of
                    // another name replaces the guard and its start time.
                    if (!fileName.equals(this.savingFileName)) {
                        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                        registerCache(fileName, cache);
                        saverIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILENAME", fileName);
                        this.savingFileName = fileName;
                        this.savingStartTime = System.currentTimeMillis();
                        // The saver is started as a foreground service, unlike the loader, which
                        // is started with startService.
                        ContextCompat.startForegroundService(this, saverIntent);
                    }
                }
            }
        }
    }

    /**
     * When no map is registered under the name, a fresh one is registered and a load is started.
     * With merge set, the fresh map starts with the entries of the current map, so the load merges
     * them in. When a map exists, it takes over this service's listeners. With merge set, it also
     * receives the entries of the current map before replacing it.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        // The lookup decides between adopting a map already held in memory and creating a fresh
        // one that must be filled by a load.
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            AudioCacheMap previous = this.cache;
            // The old map is kept in previous only for the merge. The service drops its own
            // reference to it once the field is reassigned.
            this.cache = new AudioCacheMap(defaultCapacity(), deletionListener);
            if (merge && previous != null) {
                this.cache.mergeFrom(previous);
            }
            // The listener is attached before registration and before the load, so status changes
            // on the new map are stamped and broadcast.
            this.cache.statusListener = statusChangeListener;
            registerCache(fileName, this.cache);
            // The reply arrives in AudioCacheLoaderReceiver. If this name is still current by
            // then, setCurrentFile runs again, finds the registered map and takes the else branch.
            startLoad(fileName);
        } else {
            cache.deletionListener = deletionListener;
            cache.statusListener = statusChangeListener;
            if (merge) {
                if (this.cache != null) {
                    // The identity check stops a map from merging entries from itself.
                    if (cache != this.cache) {
                        cache.mergeFrom(this.cache);
                    }
                }
            }
            this.cache = cache;
        }
        // Set in both branches, so a later LOADED reply for this name is accepted as the current
        // file.
        this.currentFileName = fileName;
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict. For example, activity at 1000 and a save at 1000 count as
        // saved, while activity at 1001 counts as unsaved.
        if (this.lastActivityTime <= this.lastSavedTime) {
            return false;
        }
        return true;
    }

    /**
     * Saves the current map under currentFileName only when there are unsaved changes. Called when
     * the download counter reaches 0 and from onDestroy.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            startSaver(this.currentFileName, this.cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sellevel.orgenremixoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built once and reused, so each progress update changes this same builder. On Android O and
     * later, the "audio_cache" channel it names is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last separator. A forward slash is searched first, and the
     * backslash search runs only when the path has none. For example, "/music/song.mp3" gives
     * "song.mp3", "dir\\x.ogg" gives "x.ogg", "a/b\\c.mp3" gives "b\\c.mp3", and null gives "".
     */
    private static String fileNameOf(String path) {
        String fileName = path;
        if (path != null) {
            int slash = path.lastIndexOf('/');
            int backslash = slash;
            if (slash < 0) {
                backslash = path.lastIndexOf('\\');
            }
            fileName = path;
            if (backslash >= 0) {
                fileName = path.substring(backslash + 1);
            }
        } else {
            fileName = "";
        }
        return fileName;
    }

    /**
     * Saves the current map under the given name, which the SAVE_CACHE action may set to something
     * other than currentFileName.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * ArraySet drops duplicates, so adding a URI twice leaves one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Skipped while the same name is already loading. The loader is started with a plain
     * startService. A deferred load of this same name is cleared here, because it has now started.
     */
    final void startLoad(String fileName) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                if (!fileName.equals(this.loadingFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILENAME", fileName);
                    this.loadingFileName = fileName;
                    startService(loaderIntent);
                    // Clears the deferred request so the saver receiver does not start the same
                    // load a second time.
                    if (fileName.equals(this.pendingFileName)) {
                        this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * This and the other item setters forward to the current map. They do nothing after onDestroy
     * has cleared the map.
     */
    @Override
    public final void setItemSize(String key, int size) {
        if (this.cache != null) {
            this.cache.setSize(key, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
        if (this.cache != null) {
            this.cache.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    /**
     * Sent after a download completes for the current map, and when AudioCacheUpdater reports a
     * download recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sellevel.orgenremixoffline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (this.cache != null) {
            this.cache.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the download is already tracked, when a readable cached copy exists, or
     * when a download was queued. It returns false when there is no cache, when the URI is null or
     * empty, or when there is no network. The notification is shown and counted only when a
     * download is queued.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a URI already in flight returns true without queuing a second
        // download or raising the counter.
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cache != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    String toPath = "";
                    // Reuse is tried only when overwrite is false. With overwrite set, the code
                    // goes straight to the network check.
                    if (!overwrite) {
                        if (this.cache.isCached(fromUri)) {
                            toPath = this.cache.getPath(fromUri);
                            // The entry can say cached while its file is gone. In that case the
                            // code falls through and downloads the file again.
                            if (new File(toPath).exists()) {
                                this.cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                broadcastAlreadyInCache(fromUri, toPath);
                                return true;
                            }
                        }
                    }
                    // Without a connection nothing is queued and false is returned. A cached copy
                    // found above is still reported without a network.
                    if (NetworkUtils.isConnected()) {
                        // The notification is shown and the counter raised before the status
                        // changes. Each queued download adds 1, which one reply later removes.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        this.cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                        // The cache folder is created if it is missing. The result of mkdirs is
                        // not checked.
                        new File(this.cache.getFolder()).mkdirs();
                        // A path is allocated and stored in the entry, and the intent below reads
                        // the path back from the map.
                        toPath = this.cache.allocatePath(fromUri);
                        this.cache.setPath(fromUri, toPath);
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.sellevel.orgenremixoffline.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.sellevel.orgenremixoffline.extra.TO_PATH", this.cache.getPath(fromUri));
                        downloadIntent.putExtra("com.sellevel.orgenremixoffline.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.sellevel.orgenremixoffline.extra.AUTOPLAY", autoplay);
                        // The request is tagged with the cache file that is current now.
                        // FileDownloaderReceiver compares this tag with currentFileName to decide
                        // whether the reply belongs to the current map.
                        downloadIntent.putExtra("com.sellevel.orgenremixoffline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                        downloadIntent.putExtra("com.sellevel.orgenremixoffline.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("com.sellevel.orgenremixoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        downloadIntent.putExtra("com.sellevel.orgenremixoffline.extra.OVERWRITE", false);
                        // text/html is listed as unacceptable for the downloader.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.sellevel.orgenremixoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(downloadIntent);
                        // The URI is recorded as pending. isPending then short-circuits later
                        // requests for it, and the receivers use it to decide when to lower the
                        // counter.
                        addPendingDownload(fromUri);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns "" when no map is held, for example after onDestroy.
     */
    public final String getCacheFolder() {
        if (this.cache != null) {
            return this.cache.getFolder();
        }
        return "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sellevel.orgenremixoffline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty FILE extra and no message. Used for load, save and download failures that
     * have no text.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sellevel.orgenremixoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * fileName must not be null, because length() is called on it. A name flagged as not found, or
     * the current file, is skipped. Otherwise a loader runs with MERGE_AND_DELETE, and its reply
     * is handled in the merge branch of AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A missing flag reads as false, so the merge is attempted.
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILENAME", fileName);
                    loaderIntent.putExtra("com.sellevel.orgenremixoffline.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Same action as broadcastError, with a message and the file or URI key it refers to.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sellevel.orgenremixoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * filename must not be null. The method returns early for an empty name or the current name.
     * Example with current "a" and switchTo("b"): "a" is registered and saved, then "b" is not
     * found in the registry, so a fresh map is created and "b" is loaded without merging.
     */
    public final void switchTo(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean mergeCache = false;
        if (cache != null) {
            if (filename.equals(currentFileName)) {
                return;
            }
            // No current file yet: adopt the new file and merge the in-memory entries into it
            if (currentFileName == null || currentFileName.length() <= 0) {
                // First adoption: the entries gathered so far in memory are merged into the map
                // for the new file.
                setCurrentFile(filename, true);
                return;
            }
            // Registering the outgoing map lets a later switch back to this name find it in the
            // registry, so setCurrentFile reuses it instead of starting a load.
            registerCache(currentFileName, cache);
            saveCache(currentFileName);
        }
        // mergeCache is false here, so a file that has been switched to starts from its own
        // entries. When cache is null, only this call runs.
        setCurrentFile(filename, mergeCache);
    }

    /**
     * Returns false for a null URI or an empty set.
     */
    final boolean isPending(String fromUri) {
        if (pendingDownloads != null) {
            if (fromUri == null) return false;
            if (pendingDownloads.contains(fromUri)) return true;
        }
        return false;
    }

    /**
     * Queues a download with no overwrite and no autoplay. The result is the one from
     * startDownload.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Acts only on entries that are QUEUED or DOWNLOADING. The entry's status changes later, when
     * FileDownloader replies CANCELLED. The request is tagged with the current cache file, as in
     * startDownload.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    CacheItem.CacheItemStatus status = cache.getStatus(fromUri);
                    if (status != CacheItem.CacheItemStatus.QUEUED) {
                        if (status != CacheItem.CacheItemStatus.DOWNLOADING) {
                            return;
                        }
                    }
                    Intent intent = new Intent("com.sellevel.orgenremixoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.sellevel.orgenremixoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.sellevel.orgenremixoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.sellevel.orgenremixoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever a connection exists and the entry is cached, even if its path is empty
     * or the deletion later fails. The outcome is reported by broadcast. A path whose file is
     * already gone resets the entry without any broadcast.
     */
    public final boolean deleteCache(String fromUri) {
        if (cache != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    if (NetworkUtils.isConnected()) {
                        if (cache.isCached(fromUri)) {
                            final String path = cache.getPath(fromUri);
                            if (path != null) {
                                if (path.length() > 0) {
                                    if (new File(path).exists()) {
                                        // The deletion runs through AsyncFileDeleter. The entry is
                                        // reset only after a successful result.
                                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onResult(
                                                boolean success) {
                                                if (success) {
                                                    // On success the entry keeps its key, but its flag
                                                    // is cleared and its status returns to READY.
                                                    cache.setFlag(fromUri, false);
                                                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                                    broadcastDeleted(fromUri, path);
                                                } else {
                                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        }).execute(path);
                                    } else {
                                        cache.setFlag(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                    }
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is held.
     */
    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * This and the later lookups return false or "" when no map is held.
     */
    public final boolean containsItem(String key) {
        if (this.cache != null) {
            return this.cache.containsItem(key);
        }
        return false;
    }

    public final boolean isAvailable(String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (this.cache != null) {
            return this.cache.getFileName(key);
        }
        return "";
    }

    /**
     * Sent after a plain load of the current file and after a successful merge-and-delete.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sellevel.orgenremixoffline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sellevel.orgenremixoffline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification channels exist only on Android O and later. The channel must exist before
        // startForeground can post to "audio_cache". It is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the EMPTY sentinel, then attaches the status listener to
        // whichever map is current.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), deletionListener);
        }
        cache.statusListener = statusChangeListener;
        // Each receiver is registered only if its field is null. onDestroy clears the fields, so a
        // new onCreate registers them again.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.sellevel.orgenremixoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.sellevel.orgenremixoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.sellevel.orgenremixoffline.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.sellevel.orgenremixoffline.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.sellevel.orgenremixoffline.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter cacheSaverIntentFilter = new IntentFilter("com.sellevel.orgenremixoffline.AudioCacheSaver.broadcast.SAVED");
            cacheSaverIntentFilter.addAction("com.sellevel.orgenremixoffline.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverIntentFilter.addAction("com.sellevel.orgenremixoffline.AudioCacheSaver.broadcast.ERROR");
            cacheSaverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, cacheSaverIntentFilter);
                // Clearing the guard lets the first save of any name start.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter cacheLoaderIntentFilter = new IntentFilter("com.sellevel.orgenremixoffline.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderIntentFilter.addAction("com.sellevel.orgenremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheLoaderIntentFilter.addAction("com.sellevel.orgenremixoffline.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderIntentFilter.addAction("com.sellevel.orgenremixoffline.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, cacheLoaderIntentFilter);
                // Clearing the guard lets the first load of any name start.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter cacheUpdaterIntentFilter = new IntentFilter("com.sellevel.orgenremixoffline.AudioCacheUpdater.broadcast.SAVED");
            cacheUpdaterIntentFilter.addAction("com.sellevel.orgenremixoffline.AudioCacheUpdater.broadcast.CANCELLED");
            cacheUpdaterIntentFilter.addAction("com.sellevel.orgenremixoffline.AudioCacheUpdater.broadcast.ERROR");
            cacheUpdaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, cacheUpdaterIntentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so the final save below starts but its SAVED reply is
     * not handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved changes are saved under the current name before the map is released.
        saveCurrentCache();
        if (cache != null) {
            // The map may stay in the registry, so its listeners are detached from this service.
            // Once cache is null, the accessors return their empty defaults.
            cache.statusListener = null;
            cache.deletionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each start intent must carry an action, because the action string is compared with equals.
     * START and SET_ITEM fall through without doing any work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.sellevel.orgenremixoffline.AudioCache.action.START")) {
            if (action.equals("com.sellevel.orgenremixoffline.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
                // With no name in the intent, the current file is used. If that is empty too,
                // startSaver ignores the request.
                if ((fileName == null) || (fileName.length() == 0)) {
                    if ((currentFileName != null) && (currentFileName.length() > 0)) {
                        fileName = currentFileName;
                    }
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.sellevel.orgenremixoffline.extra.ONLY_IF_CHANGED", false);
                // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only
                // when activity is later than the last save.
                if ((!onlyIfChanged) || (hasUnsavedChanges())) {
                    saveCache(fileName);
                }
            } else if (action.equals("com.sellevel.orgenremixoffline.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
                if ((fileName == null) || (fileName.length() == 0)) {
                    if ((currentFileName != null) && (currentFileName.length() > 0)) {
                        fileName = currentFileName;
                    }
                }
                // A missing name falls back to the current file. startLoad ignores an empty or
                // already-loading name.
                startLoad(fileName);
            } else if (!action.equals("com.sellevel.orgenremixoffline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.sellevel.orgenremixoffline.AudioCache.action.DOWNLOAD")) {
                    startDownload(intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FROM_URI"),
                            intent.getBooleanExtra("com.sellevel.orgenremixoffline.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.sellevel.orgenremixoffline.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.sellevel.orgenremixoffline.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.sellevel.orgenremixoffline.AudioCache.action.DELETE")) {
                    deleteCache(intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FROM_URI"));
                }
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheLoader replies. Plain replies apply only to the current or loading name.
     * MERGE_AND_DELETE replies fold another cache file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellevel.orgenremixoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        // The merge branch looks up the loaded map in the registry and does
                        // nothing if none is registered under that name.
                        if (intent.getBooleanExtra("com.sellevel.orgenremixoffline.extra.MERGE_AND_DELETE", false)) {
                            boolean merged = false;
                            // Merge the loaded cache into the current one, then delete its file
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap cacheToMerge = AudioCacheService.findCache(fileName);
                                if (cacheToMerge != null) {
                                    if (cacheToMerge != null) {
                                        cacheToMerge.deletionListener = deletionListener;
                                        cacheToMerge.statusListener = statusChangeListener;
                                        // The current map's entries are merged into the loaded
                                        // map, which then becomes the current map and takes this
                                        // service's listeners.
                                        if (cacheToMerge != cache) {
                                            if (cache != null) {
                                                cacheToMerge.mergeFrom(cache);
                                            }
                                        }
                                        cache = cacheToMerge;
                                        // Registered under the current name, so a later switch
                                        // back to this name reuses the merged map.
                                        AudioCacheService.registerCache(currentFileName, cache);
                                    }
                                    // The cache file lives in the app's private files directory.
                                    // It is deleted once merged, and the deletion result is
                                    // ignored.
                                    File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onResult(boolean success) {
                                            }
                                        }).execute(path);
                                    }
                                    // The name is flagged as not found and dropped from the
                                    // registry, so mergeAndDelete skips it from now on.
                                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null) {
                                        if (fileName.length() > 0) {
                                            if (cacheRegistry != null)
                                                cacheRegistry.remove(fileName);
                                        }
                                    }
                                    merged = true;
                                }
                            }
                            // The merge counts as a change, so a later save writes the merged
                            // entries. LOADED is sent only when a merge took place.
                            if (merged) {
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        } else {
                            // A plain load is applied only if its name is still current.
                            // setCurrentFile with merge folds the in-memory entries into the
                            // registered map when the two differ.
                            if (fileName.equals(currentFileName)) {
                                setCurrentFile(fileName, true);
                                if (fileName.equals(pendingFileName)) {
                                    pendingFileName = "";
                                }
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                loadingFileName = "";
                            }
                        }
                    }
                }
            } else if ("com.sellevel.orgenremixoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
                if (fileName != null) {
                    // Cancellations of names other than the one loading are ignored.
                    if (fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.sellevel.orgenremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
                // A missing file during merge-and-delete is flagged silently, while a missing file
                // for a plain load is broadcast as an error.
                if (intent.getBooleanExtra("com.sellevel.orgenremixoffline.extra.MERGE_AND_DELETE", false)) {
                    // Remember the missing file so later merge requests skip it
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.sellevel.orgenremixoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
                // Errors during merge-and-delete are ignored.
                if (intent.getBooleanExtra("com.sellevel.orgenremixoffline.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies for the save in flight only. SAVED records when that save started and
     * rebroadcasts. All three replies clear the guard and start any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * The saver replies are SAVED, CANCELLED and ERROR, and a reply whose name differs from
         * savingFileName is ignored.
         */
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellevel.orgenremixoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // Example: a save starts at 5000, a status change happens at 5200 and
                        // SAVED arrives at 5400. lastSavedTime becomes 5000, so the change at 5200
                        // still counts as unsaved.
                        lastSavedTime = savingStartTime;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.sellevel.orgenremixoffline.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        savingFileName = "";
                        // Once the save has ended, a load that was deferred behind it is started.
                        if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                            startLoad(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.sellevel.orgenremixoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        broadcastCancelled(fileName);
                        savingFileName = "";
                        if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                            startLoad(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.sellevel.orgenremixoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";
                        if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                            startLoad(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * A reply counts for the current map when its cache tag matches currentFileName, or when the
     * current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (cacheFilename != null) && (cacheFilename.equals(currentFileName));
            String fromUri;
            if ("com.sellevel.orgenremixoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FROM_URI");
                // A URI seen downloading is added to the pending set, so repeated startDownload
                // calls return true. The counter is not raised here.
                if ((fromUri != null) && (fromUri.length() > 0) && (((isCurrent) || (cache.containsItem(fromUri))))) {
                    String toPath = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.sellevel.orgenremixoffline.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.sellevel.orgenremixoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrent) || (cache.containsItem(fromUri))) {
                        String toPath = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.TO_PATH");
                        // The entry is flagged and marked DOWNLOADED before the autoplay intent
                        // fires and before the broadcast.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.sellevel.orgenremixoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.sellevel.orgenremixoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled is ignored, and
                                    // completion still proceeds.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // The decision is taken before the URI is removed from the pending set,
                        // because isPending would be false afterwards.
                        boolean decrement = (isCurrent) || (isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads -= 1;
                            // Example: with one active download the counter drops to 0, the
                            // current map is saved, and stopForeground(true) also removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the tag names another cache file, AudioCacheUpdater is started to
                    // record the download in that file. This happens whether or not the current
                    // map handled the reply above.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.TO_PATH");
                        if ((cacheFilename != null) && (cacheFilename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (path != null) && (path.length() > 0)) {
                            Intent updaterIntent = new Intent("com.sellevel.orgenremixoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, and then the cache name, key and path are set
                                // explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.sellevel.orgenremixoffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.sellevel.orgenremixoffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.sellevel.orgenremixoffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.sellevel.orgenremixoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (((isCurrent) || (cache.containsItem(fromUri))))) {
                    long progress = intent.getLongExtra("com.sellevel.orgenremixoffline.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.sellevel.orgenremixoffline.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.TO_PATH");
                    if (toPath == null) {
                        toPath = "";
                    } else {
                        // Only the file name of the target path is shown as the notification text.
                        toPath = fileNameOf(toPath);
                    }
                    // The byte counts are cast to int for setProgress. When both extras are
                    // absent, max and progress are 0.
                    Notification notification = getNotificationBuilder().setContentText(toPath).setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.sellevel.orgenremixoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FROM_URI");
                // A cancelled entry is marked CANCELLED. The counter is lowered only for the
                // current file or a pending URI, as with DOWNLOADED.
                if ((fromUri != null) && (fromUri.length() > 0) && (((isCurrent) || (cache.containsItem(fromUri)))) ){
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    if ((isCurrent) || (isPending(fromUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sellevel.orgenremixoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (((isCurrent) || (cache.containsItem(fromUri)))) {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is forwarded with the URI.
                        // Otherwise the generic error is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if ((isCurrent) || (isPending(fromUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were recorded in another cache file.
     * These replies use the KEY and PATH extras instead of FROM_URI and TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellevel.orgenremixoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sellevel.orgenremixoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.sellevel.orgenremixoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Example: a download tagged "a" finishes after a switch to "b", and map "b"
                    // lacks the URI. The downloader reply then skipped the counter, so the URI is
                    // still pending and the counter is lowered here.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // If the downloader reply already released the URI, only the broadcast is
                        // sent.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.sellevel.orgenremixoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.KEY");
                // CANCELLED and ERROR replies only release a pending URI and lower the counter. No
                // broadcast is sent.
                if ((fromUri != null) && (fromUri.length() > 0) && (isPending(fromUri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.sellevel.orgenremixoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && (isPending(fromUri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
