/*
 * doInBackground derives the status page address from the stream uri, fetches the page with a
 * browser User-Agent and hands the text to parse. No failure is thrown; each is recorded in
 * errorCode, and onPostExecute turns a nonzero code into onError before the onResult that is
 * always sent. parse is static and depends only on its argument, so it works on any page text.
 */
package com.calvinix.nattinatasha.karolg;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast-style status page (/7.html) of a live stream's server. Its body holds
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * When there is no status page (-3) or the page is not one (-1), the listener gets onError with
 * the requested uri, then onResult with DownloadResult.empty() so the dialog still opens.
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {

    public interface DownloadListener {

        void onResult(DownloadResult result);

        void onError(String uri, int code);
    }

    /**
     * Takes the text between the first body tags, non-greedy and across line breaks, in any letter
     * case.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;

    /**
     * Kept from doInBackground so onPostExecute can report which uri failed.
     */
    private String uri;

    /**
     * 0 means success; doInBackground sets -3 for a failed fetch and -1 for a page parse rejects.
     */
    private int errorCode;

    public Downloader(final DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(final String... uris) {
        this.uri = uris[0];
        String page;
        try {
            URL stream = new URL(this.uri);
            // Only protocol, host and port of the stream uri are kept. A stream on port 8000 with
            // path /stream becomes the same host and port with path /7.html. A uri without a port
            // gives -1, which URL reads as the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the audio stream instead of the page to clients it takes for players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status but 200, redirects included, counts as no status page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    this.errorCode = -3;
                    return DownloadResult.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException exception) {
            this.errorCode = -3;
            return DownloadResult.empty();
        }
        DownloadResult result = parse(page);
        if (result == null) {
            this.errorCode = -1;
            return DownloadResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(final DownloadResult result) {
        // onError always comes before onResult, so a listener can note the failure before it
        // handles the empty result.
        if (this.errorCode != 0) {
            this.listener.onError(this.uri, this.errorCode);
        }
        this.listener.onResult(result);
    }

    /**
     * The result of a status page, or null when the page does not hold the seven fields.
     */
    static DownloadResult parse(final String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title. For example, a body of
        // 5,1,10,100,8,128,Artist, Song splits into six numbers and the title "Artist, Song".
        String[] fields = body.group(1).trim().split(",", 7);
        // Fewer than seven fields means the body is not a status line, and the caller maps that to
        // error -1.
        if (fields.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException exception) {
            return null;
        }
        // The title is HTML-decoded, so entities in the page become plain characters.
        result.title = Html.fromHtml(fields[6]).toString().trim();
        return result;
    }

    private static String read(final InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The page is always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
