package com.calvinix.nattinatasha.karolg;

/**
 * Fetches the status page of a live stream's server.
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {

    public interface DownloadListener {

        void onResult(DownloadResult result);

        void onError(String uri, int code);
    }

    private final DownloadListener listener;

    public Downloader(final DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(final String... uris) {
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(final DownloadResult result) {
        this.listener.onResult(result);
    }
}
