/*
 * Downloader.parse fills the public ints. title is package-private, so only same-package code sets
 * it, and others read it through getTitle.
 */
package com.calvinix.nattinatasha.karolg;

/**
 * The numbers and song title of a live stream's status page. empty() is one shared instance that
 * stands for "no result".
 */
public class DownloadResult {

    /**
     * Every empty() call returns this one object, so writing to its fields changes every "no
     * result".
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;

    public int status;

    public int peakListeners;

    public int maxListeners;

    public int uniqueListeners;

    public int bitrate;

    String title = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getTitle() {
        return this.title;
    }
}
