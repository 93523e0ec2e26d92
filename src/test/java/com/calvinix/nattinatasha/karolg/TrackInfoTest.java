/*
 * Checks three AsyncTask kinds: reading tags from an asset track, reading tags from a URL, and
 * fetching and parsing a stream status page. Tags come from metadata registered with
 * ShadowMediaMetadataRetriever for an exact DataSource, and pages come from a local HttpServer
 * whose status code and body each test sets first. Every listener call is appended to delivered,
 * so the tests check both what was delivered and in what order. finish must follow each execute,
 * as onPostExecute runs only when the main looper is idled.
 */
package com.calvinix.nattinatasha.karolg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private int statusCode;
    private String statusPage;
    private final List<Object> delivered = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port and url reads it back; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer contexts match by path prefix, so only requests under /7.html reach this
        // handler; as the tests pass other paths to Downloader, it must request this page itself.
        // Other paths get the server's 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // The exact length lets the client read the whole body; a length of 0 would switch to
            // chunked encoding.
            exchange.sendResponseHeaders(statusCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits for a task the test started as the screens do, then runs its onPostExecute. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until doInBackground ends; onPostExecute is posted to the main looper, so
        // idling it delivers the result to the listener.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final TrackInfoListener tagListener = info -> delivered.add(info);

    private final Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
        @Override
        public void onResult(DownloadResult result) {
            delivered.add(result);
        }

        @Override
        public void onError(String uri, int code) {
            // Errors are stored as the uri and the code joined by a space, to tell them apart from
            // results.
            delivered.add(uri + " " + code);
        }
    };

    /**
     * The shadow returns these values only for a data source equal to the one registered.
     */
    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Karol G");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ocean");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    private void assertTags() {
        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Karol G", info.artist);
        assertEquals("Ocean", info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void assetTaskDeliversTagsOfAssetTrack() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio553630/playlist_2/morning_tone.ogg");
        // Built from the same descriptor, offset and length that the task passes to the retriever,
        // so the lookup matches.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        finish(new AssetTrackInfoTask(tagListener).execute(afd));
        assertTags();
    }

    @Test
    public void remoteTaskDeliversTagsOfUrlAndNullWithoutTags() throws Exception {
        addTags(DataSource.toDataSource(url("/track.mp3"), new HashMap<String, String>()));
        finish(new RemoteTrackInfoTask(tagListener).execute(url("/track.mp3")));
        assertTags();
        // No metadata is registered for this URL, so the listener gets null.
        finish(new RemoteTrackInfoTask(tagListener).execute(url("/untagged.mp3")));
        assertNull(delivered.get(1));
    }

    @Test
    public void downloaderReadsStatusPage() throws Exception {
        statusCode = 200;
        // The body holds current, status, peak, max and unique listeners, the bitrate, then the
        // title; the title keeps its own comma and has &amp; decoded, and the tag is found in
        // upper case too.
        statusPage = "<html><head></head><BODY>12,1,30,100,9,128,Natti Natasha - Sin Pijama, Live &amp; Loud</BODY></html>";
        finish(new Downloader(downloadListener).execute(url("/stream")));
        DownloadResult result = (DownloadResult) delivered.get(0);
        assertEquals(1, delivered.size());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Natti Natasha - Sin Pijama, Live & Loud", result.getTitle());
    }

    @Test
    public void downloaderReportsBadPageAndMissingPageWithRequestedUri() throws Exception {
        statusCode = 200;
        statusPage = "<html><body>This is not a status page</body></html>";
        finish(new Downloader(downloadListener).execute(url("/bad")));
        statusCode = 404;
        finish(new Downloader(downloadListener).execute(url("/missing")));
        // Each failure calls onError and then onResult with the same shared empty result: -1 for a
        // page that does not parse, -3 for the 404.
        assertEquals(url("/bad") + " -1", delivered.get(0));
        assertSame(DownloadResult.empty(), delivered.get(1));
        assertEquals(url("/missing") + " -3", delivered.get(2));
        assertSame(DownloadResult.empty(), delivered.get(3));
    }

    @Test
    public void statusPageRules() {
        // parse gives null without a body tag, with only six fields, or with a field that is not a
        // number; spaces around numbers are accepted and an empty title gives "".
        assertNull(Downloader.parse("12,1,30,100,9,128,No body"));
        assertNull(Downloader.parse("<body>12,1,30,100,9,128</body>"));
        assertNull(Downloader.parse("<body>12,up,30,100,9,128,Song</body>"));
        assertEquals("", Downloader.parse("<body> 0, 0, 0, 32, 0, 0,</body>").getTitle());
    }
}
