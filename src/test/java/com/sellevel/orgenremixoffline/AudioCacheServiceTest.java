/*
 * Exercises the audio cache service under Robolectric against a local HTTP server. The tests cover
 * downloading into a cache file, answering for a URI already cached, cancelling a queued download
 * and deleting a cached file. They also cover switching, reloading and merging cache files,
 * refusing an HTML answer, and the map's eviction and file naming. Each test binds a fresh service
 * and records the local broadcasts whose actions carry the given prefix. Services that the calls
 * start are run by hand with AppLaunch's helpers, so a test decides when queued work happens and
 * can reorder it.
 */
package com.sellevel.orgenremixoffline;

import static com.sellevel.orgenremixoffline.AppLaunch.await;
import static com.sellevel.orgenremixoffline.AppLaunch.runService;
import static com.sellevel.orgenremixoffline.AppLaunch.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every broadcast action checked here starts with this prefix; received() adds it to the short
     * name.
     */
    private static final String PREFIX = "com.sellevel.orgenremixoffline.AudioCache.broadcast.";
    /**
     * Filled in setUp. The server returns these bytes for every path outside /page/, and the
     * download test compares the cached file with them.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private HttpServer server;
    /**
     * Kept so a test can destroy the service and bind a new one.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Serves audio under /audio/ and an HTML page under /page/.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().startsWith("/page/");
            byte[] body = page ? "<html><body>Not here</body></html>".getBytes() : AUDIO;
            // The text/html type is what the HTML test expects the service to refuse.
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A non-zero length sends a fixed Content-Length: 20000 bytes for audio.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        List<String> actions = new ArrayList<>();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            actions.add(PREFIX + action);
        }
        // Registered before the service is bound, so broadcasts sent while binding are caught too.
        broadcasts = AppLaunch.receive(actions);
        service = bind();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioCacheService bind() {
        // The service is created but not started. onBind hands back the instance, so tests call
        // its methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        return binder.getService();
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent received(String action) {
        // Scans from the end, so the latest broadcast of that action is returned; null when none
        // arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((PREFIX + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Switches to the cache file and downloads the URI into it. */
    private String download(String cacheFile, String path) {
        // The first runStartedServices runs whatever the switch started. The second runs the
        // queued download, which callers expect to have finished on return.
        service.switchTo(cacheFile);
        runStartedServices();
        String fromUri = uri(path);
        assertTrue(service.download(fromUri));
        runStartedServices();
        return fromUri;
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        String fromUri = download("download.json", "/audio/one.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(fromUri)).toPath()));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(fromUri).status);
        assertEquals(service.getItemPath(fromUri), received("DOWNLOADED").getStringExtra("com.sellevel.orgenremixoffline.extra.TO_PATH"));
        assertEquals("download.json", received("SAVED").getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME"));
        assertTrue(AudioCacheMap.read(app, "download.json").isCached(fromUri));

        // A second request for a cached URI still returns true, but it answers with
        // ALREADY_IN_CACHE instead of downloading.
        assertTrue(service.download(fromUri));
        runStartedServices();
        assertTrue(service.isAvailable(fromUri));
        assertEquals(fromUri, received("ALREADY_IN_CACHE").getStringExtra("com.sellevel.orgenremixoffline.extra.FROM_URI"));
        // Nothing was downloaded, so no download notification is left showing.
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void cancelsAQueuedDownload() {
        service.switchTo("cancel.json");
        runStartedServices();
        String fromUri = uri("/audio/two.mp3");
        service.download(fromUri);
        // Taking the download's intent off the started list limits the next runStartedServices to
        // what cancelDownload started. The download runs only afterward, when it is already
        // cancelled.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(fromUri);
        runStartedServices();
        runService(download);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(fromUri).status);
        assertFalse(new File(service.getItemPath(fromUri)).exists());
    }

    @Test
    public void deletesACachedFile() {
        String fromUri = download("delete.json", "/audio/three.mp3");
        File file = new File(service.getItemPath(fromUri));
        assertTrue(file.exists());
        assertTrue(service.deleteCache(fromUri));
        // Nothing else is run here, so the test idles the main looper until the DELETED broadcast
        // arrives before checking the file.
        await(() -> received("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isAvailable(fromUri));
        // Deleting returns the item to READY rather than removing it from the cache.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(fromUri).status);
    }

    @Test
    public void switchesCacheFilesAndLoadsOneBackAfterARestart() {
        String fromUri = download("first.json", "/audio/four.mp3");
        service.switchTo("second.json");
        runStartedServices();
        // Items belong to a cache file: the URI recorded in first.json is not available while
        // second.json is current.
        assertFalse(service.isAvailable(fromUri));

        // Destroying the service and binding a new one means first.json must be read back from
        // disk, which the LOADED broadcast confirms.
        controller.destroy();
        runStartedServices();
        AudioCacheService.registerCache("first.json", null);
        AudioCacheService.registerCache("second.json", null);
        service = bind();
        service.switchTo("first.json");
        runStartedServices();
        assertEquals("first.json", received("LOADED").getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME"));
        assertTrue(service.isAvailable(fromUri));
    }

    @Test
    public void theFirstSwitchMergesTheEntriesMadeBeforeIt() throws Exception {
        // Capacity 10 and no eviction listener. The stored item exists only in the file, and the
        // other item only in the service's memory.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setStatus("stored", CacheItem.CacheItemStatus.READY);
        stored.write(app, "first-switch.json");
        service.setItemStatus("in-memory", CacheItem.CacheItemStatus.READY);
        // This is the service's first switch, and both entries must survive it.
        service.switchTo("first-switch.json");
        runStartedServices();
        assertTrue(service.containsItem("stored"));
        assertTrue(service.containsItem("in-memory"));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() {
        String fromUri = download("other.json", "/audio/five.mp3");
        service.switchTo("main.json");
        runStartedServices();
        // The download was recorded in other.json, whose file still exists before the merge.
        assertTrue(app.getFileStreamPath("other.json").exists());
        service.mergeAndDelete("other.json");
        runStartedServices();
        // The file is removed later, so await idles the main looper until it is gone.
        await(() -> !app.getFileStreamPath("other.json").exists());
        assertTrue(service.isAvailable(fromUri));
        assertEquals("other.json", received("LOADED").getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME"));
    }

    @Test
    public void recordsADownloadThatEndsAfterASwitchInItsOwnCacheFile() throws Exception {
        service.switchTo("before.json");
        runStartedServices();
        String fromUri = uri("/audio/six.mp3");
        // Queued under before.json but not run until after the switch, so the single
        // runStartedServices below carries out both.
        service.download(fromUri);
        service.switchTo("after.json");
        runStartedServices();
        assertFalse(service.isAvailable(fromUri));
        // The finished download is recorded in the file that was current when it was queued.
        assertTrue(AudioCacheMap.read(app, "before.json").isCached(fromUri));
        assertEquals(fromUri, received("DOWNLOADED").getStringExtra("com.sellevel.orgenremixoffline.extra.FROM_URI"));
    }

    @Test
    public void refusesAnHtmlAnswerAndLeavesNoFile() {
        // /page/ answers 200 with text/html, which must end as ERROR with nothing cached.
        String fromUri = download("html.json", "/page/seven.mp3");
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(fromUri).status);
        assertFalse(new File(service.getItemPath(fromUri)).exists());
        Intent error = received("ERROR");
        assertEquals(fromUri, error.getStringExtra("com.sellevel.orgenremixoffline.extra.FILE"));
        assertTrue(error.getStringExtra("com.sellevel.orgenremixoffline.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void evictsTheOldestItemPastCapacityAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each evicted key together with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File oldest = null;
        // Three insertions into a map of two, so the third pushes out the first added: first,
        // second, third leaves second and third.
        for (String key : new String[] {"first", "second", "third"}) {
            File file = File.createTempFile(key, ".mp3");
            oldest = oldest == null ? file : oldest;
            map.setPath(key, file.getPath());
        }
        // The listener fires exactly once, reporting that the file was deleted.
        assertEquals(Arrays.asList("first true"), deleted);
        assertFalse(oldest.exists());
        assertFalse(map.containsItem("first"));
        assertTrue(map.containsItem("third"));
    }

    @Test
    public void allocatePathNeverReusesATakenName() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The folder is made first so a file can be created in it below.
        new File(map.getFolder()).mkdirs();
        String first = map.allocatePath("http://host/music/song.mp3");
        // A free name is the URI's last path segment inside the folder.
        assertEquals(new File(map.getFolder(), "song.mp3").getPath(), first);
        // The name is now taken on disk, so the same URI must get another name.
        assertTrue(new File(first).createNewFile());
        String second = map.allocatePath("http://host/music/song.mp3");
        // This name is taken in the map rather than on disk, so a different URI with the same file
        // name must avoid both.
        map.setPath("other", second);
        String third = map.allocatePath("http://other/song.mp3");
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(first, second, third)).size());
    }
}
