/*
 * A Playlist keeps three pieces of state: items, the order array of list indices and currentIndex,
 * which is -1 or a valid list index. next and previous move through play positions, and position
 * and trackAt translate between play positions and list indices according to shuffleMode. A
 * playlist comes from PlaylistExpander.build, which makes AudioItems from array entries or feed
 * episodes, or from PlaylistLoader, which rebuilds it with fromJson. Both jobs share Job's state
 * machine, in which a cancel from another thread is final. toJson and fromJson must stay in step:
 * the same keys, the enum names and an order array as long as the item list.
 */
package com.calvinix.nattinatasha.karolg;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, in list order, with a play order for shuffling and a current track.
 * Built by a PlaylistExpander from a screen's four track arrays, stored and read back as JSON by a
 * PlaylistLoader.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays in list order. SHUFFLE plays through the order array, which position and
     * trackAt consult.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only next with Trigger.TRACK_END applies the repeat mode; manual moves ignore it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /**
     * What moves a playlist on: the user, or the end of the current track (where the repeat mode
     * applies).
     */
    public enum Trigger { MANUAL, TRACK_END }

    /** JSON keys of the metadata, in the order of info(). */
    private static final String[] INFO_KEYS = {"title", "description", "imageUrl", "author",
            "language", "artist", "artwork", "album", "genre", "source", "category", "subtitle"};

    /**
     * The identity used by isSameAs. Two playlists with equal ids count as the same list even when
     * their tracks differ.
     */
    public String id;
    public String folder;
    public String title, description, imageUrl, author, language, artist, artwork, album, genre,
            source, category, subtitle;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not save this, so a playlist read back by PlaylistLoader starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** order[k] is the list index played k-th in SHUFFLE mode. */
    private int[] order;
    /**
     * Either -1, meaning no current track, or a valid list index; setCurrentIndex keeps it that
     * way.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // Starts as the identity order, so a playlist in SHUFFLE mode plays list order until
        // shuffle is called.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True if any entry of the arrays is a feed, which only a playlist manager expands.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // at() gives null when the files array is shorter than the types array, so a short
            // array does not throw.
            if (AudioItem.TrackType.parse(types[i], at(files, i)) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists share no static state, so there is nothing to check.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices give null instead of throwing, so getCurrentItem is null while
        // there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of a track is its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Null when the index is out of range or the track has no uri.
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 on a three-track list, clears the current track to -1
        // instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no track, even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: same id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks, play order and current track. */
    public boolean matches(Playlist other) {
        // hasSameOrder has already checked that the sizes are equal, so other.items.get(i) in the
        // loop below stays in range.
        if (!isSameAs(other) || currentIndex != other.currentIndex || !hasSameOrder(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks would play in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < order.length; k++) {
            // Tracks are compared by play position, not list position. Items A,B with order 1,0
            // match items B,A with order 0,1, since both play B then A.
            if (!AudioItem.areSame(items.get(order[k]), other.items.get(other.order[k]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order. The current track comes first, so playing goes on from it.
     */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        // Uses Collections' default random source, so every call can give a different order.
        Collections.shuffle(rest);
        int k = 0;
        // With no current track, every track is shuffled. With one, it takes play position 0 and
        // the rest follow it.
        if (isValidIndex(currentIndex)) {
            order[k++] = currentIndex;
        }
        for (int i : rest) {
            order[k++] = i;
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it, and the
     * last track leads to no current track unless ALL_TRACKS is set. The user always wraps around.
     */
    public void next(Trigger trigger) {
        boolean manual = trigger == Trigger.MANUAL;
        // ONE_TRACK holds only while a track is current. With none, the move below starts the list
        // instead.
        if (!manual && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // With no current track, position() is -1, so k becomes 0 and playing starts at the first
        // track in play order.
        int k = position() + 1;
        if (k >= items.size()) {
            // For example, on three tracks in list order with current track 2, a track end under
            // OFF clears the current track, while ALL_TRACKS or a manual move goes to track 0.
            if (!manual && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            k = 0;
        }
        setCurrentIndex(trackAt(k));
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        // With no current track, k is 0, so the move wraps to the last track. On three tracks in
        // list order, that is index 2.
        int k = currentIndex == -1 ? 0 : position();
        // On an empty list, size minus one is -1, which setCurrentIndex accepts as "no current
        // track".
        setCurrentIndex(trackAt(k > 0 ? k - 1 : items.size() - 1));
    }

    /** The play position of the current track, -1 if none. */
    private int position() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A linear search of the order array. It returns -1 when no track is current, since
            // order holds no -1.
            for (int k = 0; k < order.length; k++) {
                if (order[k] == currentIndex) {
                    return k;
                }
            }
            return -1;
        }
        return currentIndex;
    }

    private int trackAt(int k) {
        // In SEQUENTIAL mode a play position is the list index. An out-of-range k is passed
        // through unchanged, and setCurrentIndex then turns it into -1.
        return shuffleMode == ShuffleMode.SHUFFLE && k >= 0 && k < order.length ? order[k] : k;
    }

    private String[] info() {
        // The element order must match INFO_KEYS, because toJson pairs them by position.
        return new String[]{title, description, imageUrl, author, language, artist, artwork,
                album, genre, source, category, subtitle};
    }

    private void setInfo(String[] v) {
        // Expects at least twelve entries in INFO_KEYS order; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        title = v[0]; description = v[1]; imageUrl = v[2]; author = v[3]; language = v[4];
        artist = v[5]; artwork = v[6]; album = v[7]; genre = v[8]; source = v[9];
        category = v[10]; subtitle = v[11];
    }

    private JSONObject toJson(long timestamp) throws JSONException {
        // org.json's put drops a key whose value is null. text() reads a missing key back as null,
        // so null fields survive the round trip.
        JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id)
                .put("folder", folder).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
        String[] info = info();
        for (int i = 0; i < INFO_KEYS.length; i++) {
            json.put(INFO_KEYS[i], info[i]);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // The type is saved by enum name, which fromJson turns back with valueOf.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        JSONArray playOrder = new JSONArray();
        // The order is saved as list indices, so it only has meaning next to the items array saved
        // with it.
        for (int i : order) {
            playOrder.put(i);
        }
        return json.put("items", tracks).put("order", playOrder);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(text(t, "uri"), text(t, "title"),
                    text(t, "description"), AudioItem.TrackType.valueOf(t.getString("type")));
            item.artist = text(t, "artist");
            item.album = text(t, "album");
            item.year = text(t, "year");
            items.add(item);
        }
        Playlist playlist = new Playlist(text(json, "id"), items);
        playlist.folder = text(json, "folder");
        String[] info = new String[INFO_KEYS.length];
        for (int i = 0; i < info.length; i++) {
            info[i] = text(json, INFO_KEYS[i]);
        }
        playlist.setInfo(info);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray playOrder = json.getJSONArray("order");
        // An order array of another length would leave entries of the identity order or overflow
        // the array, so the whole file is rejected.
        if (playOrder.length() != items.size()) {
            throw new JSONException("order does not match the tracks");
        }
        for (int k = 0; k < playOrder.length(); k++) {
            playlist.order[k] = playOrder.getInt(k);
        }
        // A saved index that is out of range, or -1, loads as no current track.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    private static String text(JSONObject json, String key) throws JSONException {
        // Both a missing key and an explicit JSON null give null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static String at(String[] values, int i) {
        // A null array or a position past its end gives null, so parallel arrays may differ in
        // length.
        return values != null && i < values.length ? values[i] : null;
    }

    /**
     * The state that a loader or an expander goes through; cancel may come from another thread at
     * any time and is never overwritten.
     */
    abstract static class Job {
        /**
         * Volatile, because cancel writes it from another thread without taking the lock.
         */
        public volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        synchronized boolean advance(PlaylistLoader.State next) {
            // Once CANCELLED, the state never changes through advance. The false result lets a job
            // drop work it finished after a cancel.
            if (state == PlaylistLoader.State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoader.State.FAILED;
        }
    }

    /**
     * Reads (no-argument constructor) or writes (constructor with the playlist) a playlist as JSON
     * in the app's private files, with the time it was saved.
     */
    public static class PlaylistLoader extends Job {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the file was saved, epoch ms. */
        public long timestamp;
        /**
         * Null for a loader made to read; only write uses it.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. FileNotFoundException when there is none.
         */
        public void open(Context context, String fileName) throws IOException {
            // A loader cancelled beforehand reads nothing, and json stays null.
            if (!advance(State.RUNNING)) {
                return;
            }
            boolean opened = false;
            // openFileInput throws FileNotFoundException when no file exists; the finally below
            // still marks the job FAILED.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decodes as UTF-8, the same charset write uses.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException here and fails the open.
                timestamp = json.getLong("timestamp");
                opened = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (!opened) {
                    advance(State.FAILED);
                }
            }
        }

        /** Builds the playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            try {
                // open must have succeeded first. With json still null, fromJson throws
                // NullPointerException, which the catch below turns into an IOException.
                Playlist result = fromJson(json);
                advance(State.DONE);
                return result;
            } catch (JSONException | RuntimeException e) {
                advance(State.FAILED);
                throw new IOException(e);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            advance(State.RUNNING);
            // The same value goes into the file and into the timestamp field, so both report the
            // same save time.
            long now = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson(now).toString().getBytes(StandardCharsets.UTF_8));
                timestamp = now;
                advance(State.DONE);
            } catch (JSONException e) {
                advance(State.FAILED);
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from a screen's four track arrays. A feed entry becomes one track per
     * episode, fetched over HTTP when build runs (on a playlist manager's worker thread), and the
     * feed's channel fills the metadata.
     */
    public static class PlaylistExpander extends Job {
        /**
         * Finds the first standalone run of four digits, such as the year inside an RSS pubDate;
         * day and time numbers have fewer digits.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /**
         * Becomes both the id and the folder of the built playlist.
         */
        public String path;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String title, description, imageUrl, author, language, artist, artwork, album,
                genre, source, category, subtitle;
        /** {file, title, description, type} per array entry. */
        private final List<String[]> entries = new ArrayList<>();

        public PlaylistExpander(Context context) {
        }

        /** The id is also the asset folder of the built playlist. */
        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles,
                                              int descriptions, int types) {
            Resources resources = context.getResources();
            // The four arrays are looked up by resource id and passed on unchanged; their lengths
            // may differ.
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // The files array sets the count, and titles, descriptions or types that are shorter
            // give null for the missing positions.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        /**
         * Null when cancelled or when a feed can't be read.
         */
        public Playlist build() {
            advance(PlaylistLoader.State.RUNNING);
            List<AudioItem> items = new ArrayList<>();
            try {
                for (String[] entry : entries) {
                    // The type comes from the type string and the file, so a null type string can
                    // still resolve.
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entry[3], entry[0]);
                    // A cancel is checked before each entry, so at most the entry in progress
                    // finishes after it.
                    if (isCancelled()) {
                        return null;
                    } else if (type == AudioItem.TrackType.FEED) {
                        // Adds one track per episode and may overwrite this expander's title,
                        // author and other metadata with the feed channel's values.
                        readFeed(entry[0], items);
                    } else {
                        items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                advance(PlaylistLoader.State.FAILED);
                return null;
            }
            Playlist playlist = new Playlist(path, items);
            playlist.folder = path;
            // Uses the expander's metadata, which a feed read above may have replaced with the
            // channel's fields.
            playlist.setInfo(new String[]{title, description, imageUrl, author, language, artist,
                    artwork, album, genre, source, category, subtitle});
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The new playlist has no current track, so every track gets shuffled.
                playlist.shuffle();
            }
            // A cancel that arrives during the steps above turns the finished playlist into null.
            return advance(PlaylistLoader.State.DONE) ? playlist : null;
        }

        public void cancel() {
            // Written directly instead of through advance, so a cancel always takes effect, even
            // after the build has finished.
            state = PlaylistLoader.State.CANCELLED;
        }

        /** Reads an RSS feed: one remote track per item with an enclosure. */
        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both connecting and each read give up after 15 seconds and raise an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the charset from the XML itself.
                parser.setInput(connection.getInputStream(), null);
                // Set to the feed's address; with several feed entries, the last feed read wins.
                source = url;
                AudioItem item = null;
                boolean inImage = false;
                StringBuilder text = new StringBuilder();
                // The loop also stops on cancel. The tracks read so far are then left for build,
                // whose next cancel check returns null.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    // Drops a namespace prefix, so itunes:author and author both count as author.
                    name = name == null ? null : name.substring(name.indexOf(':') + 1);
                    if (event == XmlPullParser.TEXT) {
                        text.append(parser.getText());
                    } else if (event == XmlPullParser.START_TAG) {
                        // Text is collected from the last tag boundary, so each end tag sees only
                        // its own element's text.
                        text.setLength(0);
                        String href = parser.getAttributeValue(null, "href");
                        if ("item".equals(name)) {
                            // An episode starts with the channel's author and title read so far.
                            // Channel fields that appear after the first item do not reach earlier
                            // episodes.
                            item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                            item.artist = author;
                            item.album = title;
                        } else if ("enclosure".equals(name) && item != null) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("image".equals(name) && href != null && item == null) {
                            artwork = href;
                        } else if ("image".equals(name)) {
                            // A plain RSS image block, without href, switches to reading its url
                            // child. An href image inside an item is ignored.
                            inImage = href == null;
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        String value = text.toString().trim();
                        text.setLength(0);
                        if (item != null) {
                            if ("item".equals(name)) {
                                // An item without an enclosure url is not a playable track and is
                                // dropped.
                                if (item.uri != null) {
                                    items.add(item);
                                }
                                item = null;
                            } else if (value.isEmpty()) {
                                // continue still runs parser.next() in the loop header, so an
                                // empty element is skipped without stalling the parse.
                                continue;
                            } else if ("title".equals(name)) {
                                item.title = value;
                            } else if ("description".equals(name)) {
                                item.description = value;
                            } else if ("author".equals(name)) {
                                item.artist = value;
                            } else if ("pubDate".equals(name)) {
                                Matcher year = YEAR.matcher(value);
                                // A pubDate without a four-digit run clears the year to null.
                                item.year = year.find() ? year.group(1) : null;
                            }
                        } else if (inImage) {
                            // Only the image's url child is used, so the image block's own title
                            // does not overwrite the channel title.
                            if ("url".equals(name)) {
                                imageUrl = value;
                            }
                            // Closing the image tag ends the block; the end tags of its children
                            // keep it open.
                            inImage = !"image".equals(name);
                        } else if (!value.isEmpty()) {
                            // Channel-level end tags reach here only outside items and image
                            // blocks and only with non-empty text, so whitespace between elements
                            // is ignored.
                            readChannelField(name, value);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private void readChannelField(String name, String value) {
            if ("title".equals(name)) {
                // One channel field fills two properties: title sets the album as well, author the
                // artist, and category the genre. Tags not listed here, such as link, are ignored.
                title = value;
                album = value;
            } else if ("description".equals(name)) {
                description = value;
            } else if ("author".equals(name)) {
                author = value;
                artist = value;
            } else if ("language".equals(name)) {
                language = value;
            } else if ("category".equals(name)) {
                category = value;
                genre = value;
            } else if ("subtitle".equals(name)) {
                subtitle = value;
            }
        }
    }
}
