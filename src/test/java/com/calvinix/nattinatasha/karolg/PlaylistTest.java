/*
 * Each test builds playlists through the playlist helper, then drives them only through next,
 * previous and setCurrentIndex and checks the resulting getCurrentIndex, so the expected index
 * after each step encodes the rule. The default repeat mode is whatever a fresh playlist has,
 * since the first checks run before repeatMode is set. The last test also sends an AudioItem
 * through a Parcel to check that it survives the trip.
 */
package com.calvinix.nattinatasha.karolg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules that playback and the screens rest on: moving through a playlist under the repeat and
 * shuffle modes, telling playlists apart, and reading track types.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, String... uris) {
        // A new String array holds only nulls, so every track gets null for the three per-track
        // fields other than its uri.
        String[] none = new String[uris.length];
        return new Playlist.PlaylistExpander(id, null).addTracks(uris, none, none, none).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("p", "a.ogg", "b.ogg", "c.ogg");
        // On a freshly built playlist, the first automatic step lands on the first track, index 0.
        p.next(Playlist.Trigger.TRACK_END);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.Trigger.TRACK_END);
        // Under the default repeat mode the end of the last track stops with -1, while a manual
        // next wraps 2 to 0 and previous wraps 0 back to 2.
        assertEquals("the end of the last track stops", -1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.Trigger.MANUAL);
        assertEquals("the user wraps around", 0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK replays the same index at track end, yet a manual next still advances, here
        // from 2 wrapping to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.Trigger.TRACK_END);
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.Trigger.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.next(Playlist.Trigger.TRACK_END);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysFromTheCurrentTrackEachTrackOnce() {
        String[] uris = {"0", "1", "2", "3", "4", "5", "6", "7"};
        Playlist p = playlist("p", uris);
        // Shuffle mode is set before shuffle() is called, with track 4 current, so the shuffled
        // order starts from that track.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(4);
        p.shuffle();
        assertFalse(p.hasSameOrder(playlist("p", uris)));
        // getCurrentIndex gives list positions, so HashSet.add returning false on a duplicate
        // catches any track played twice among the seven steps after track 4.
        Set<Integer> played = new HashSet<>();
        played.add(4);
        for (int i = 1; i < uris.length; i++) {
            p.next(Playlist.Trigger.TRACK_END);
            assertTrue(played.add(p.getCurrentIndex()));
        }
        // After all eight tracks, one more TRACK_END gives -1 even in shuffle mode, because the
        // repeat mode is still the default.
        int last = p.getCurrentIndex();
        p.next(Playlist.Trigger.TRACK_END);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(last);
        p.previous();
        // If previous followed list order instead of play order, this manual next would not return
        // to last.
        p.next(Playlist.Trigger.MANUAL);
        assertEquals("previous goes back in play order", last, p.getCurrentIndex());
    }

    @Test
    public void isSameAsComparesTheIdAndMatchesAlsoTracksOrderAndCurrentTrack() {
        Playlist a = playlist("p", "x", "y");
        Playlist b = playlist("p", "x", "y");
        Playlist otherTracks = playlist("p", "x", "z");
        // isSameAs compares ids only, so same id with different tracks is true, another id is
        // false and null is false.
        assertTrue(a.isSameAs(otherTracks));
        assertFalse(a.isSameAs(playlist("q", "x", "y")));
        assertFalse(a.isSameAs(null));
        // matches also needs the same tracks in the same order and the same current index, which
        // the call to setCurrentIndex(1) breaks.
        assertTrue(a.matches(b));
        assertFalse(a.matches(otherTracks));
        b.setCurrentIndex(1);
        assertFalse(a.matches(b));
        // b's current item is "y", found at index 1 in a by equal content.
        assertEquals(1, a.indexOf(b.getCurrentItem()));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void trackTypesComeFromTheArraysOrElseTheUri() {
        Application app = RuntimeEnvironment.getApplication();
        // isExpandable depends only on the two resource arrays it is given, here read from the
        // app's resources.
        assertTrue(Playlist.isExpandable(app, R.array.Audio596156_track_types, R.array.Audio596156_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio553630_track_types, R.array.Audio553630_track_files));
        // A known type name wins over the uri; an unknown or null name falls back to the uri,
        // where http gives REMOTE_FILE and a bare name gives ASSET.
        assertEquals(AudioItem.TrackType.LIVE_STREAM, AudioItem.TrackType.parse("live_stream", "a.ogg"));
        assertEquals(AudioItem.TrackType.REMOTE_FILE, AudioItem.TrackType.parse("?", "http://h/a.ogg"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse(null, "a.ogg"));

        AudioItem item = playlist("p", "http://h/a.ogg").getItem(0);
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it must be reset to 0 before CREATOR
        // reads it back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item) && copy.isCacheable());
        assertEquals("2024", copy.year);
    }
}
