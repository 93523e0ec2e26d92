/*
 * Drives the playback service directly under Robolectric. setUp registers media info for three
 * stream URIs, records every local broadcast the service sends, binds the service and hands it a
 * three-track playlist. Each test then issues start commands through send, which also advances the
 * main looper so the shadow player can finish preparing. The test checks the latest recorded
 * broadcasts, the service getters and the playlist's own state. Broadcasts pile up for the whole
 * test, so the helpers read only the latest of each action.
 */
package com.calvinix.nattinatasha.karolg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
   /**
    * Every extra key the service reads and writes is this prefix plus a name such as TRACK_INDEX
    * or STATE.
    */
   private static final String EXTRA = "com.calvinix.nattinatasha.karolg.extra.";
   private static final String[] URIS = {"http://host.test/a.mp3", "http://host.test/b.mp3", "http://host.test/c.mp3"};
   /**
    * Shadow track length in milliseconds; idling this long after a track starts lets the shadow
    * player reach completion.
    */
   private static final int DURATION = 5000;

   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Never cleared within a test, so the helpers below scan it for the last match rather than the
    * first.
    */
   private final List<Intent> broadcasts = new ArrayList<>();
   private ServiceController<AudioService> controller;
   private AudioService service;
   private Playlist playlist;

   @Before
   public void setUp() {
      for (String uri : URIS) {
         // The shadow player only prepares data sources it has media info for; each URI gets a
         // 5000 ms duration and a 100 ms preparation delay, which the 200 ms idle in send
         // outlasts.
         ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
      }
      // The screens' AudioServiceReceiver filter.
      IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
      filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
      filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
      filter.addAction(AudioService.BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registered before the service is created so that broadcasts sent during creation and
      // binding are captured too.
      LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            AudioServiceTest.this.broadcasts.add(intent);
         }
      }, filter);
      // Bound as the screens bind it, and handed a playlist through the binder.
      Intent start = new Intent("com.calvinix.nattinatasha.karolg.audio.action.START", null, this.app, AudioService.class);
      // create() runs only onCreate; commands are delivered later by calling onStartCommand on the
      // instance directly.
      this.controller = Robolectric.buildService(AudioService.class, start).create();
      // The binder's serviceRef gives back the instance the tests drive, so setPlaylist and the
      // getters act on the same service that receives the commands.
      this.service = ((ServiceBinder<AudioService>) this.controller.get().onBind(start)).serviceRef.get();
      this.playlist = newPlaylist("Audio553630/playlist_1");
      this.service.setPlaylist(this.playlist);
   }

   private static Playlist newPlaylist(String id) {
      return new Playlist.PlaylistExpander(id, "Songs").addTracks(URIS, new String[]{"A", "B", "C"},
         new String[]{"", "", ""}, new String[]{"remote_file", "remote_file", "remote_file"}).build();
   }

   /**
    * A negative trackIndex sends a bare action such as pause or next; otherwise the index goes
    * with player type 0. The 200 ms idle afterwards lets preparation and the resulting broadcasts
    * complete before the caller asserts.
    */
   private void send(String action, int trackIndex) {
      Intent intent = new Intent(action, null, this.app, AudioService.class);
      if (trackIndex >= 0) {
         intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
         intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
      }
      this.service.onStartCommand(intent, 0, 1);
      idle(200);
   }

   private static void idle(long ms) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   /**
    * Returns the STATE extra of the most recent state broadcast, or null when none has arrived.
    */
   private String lastState() {
      String state = null;
      for (Intent intent : this.broadcasts) {
         if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
            state = intent.getStringExtra(EXTRA + "STATE");
         }
      }
      return state;
   }

   private Intent last(String action) {
      Intent found = null;
      for (Intent intent : this.broadcasts) {
         if (action.equals(intent.getAction())) {
            found = intent;
         }
      }
      return found;
   }

   @Test
   public void playWithTrackIndexPlaysThatItemInTheForeground() {
      // Index 1 selects the second track, so title B must appear in the now-playing text, in the
      // foreground notification and as the playlist's current index.
      send(this.service.getPlayAction(), 1);
      assertEquals("Playing", lastState());
      assertEquals("B", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
      assertNotNull(last(AudioService.BROADCAST_TRACK_CHANGED));
      assertEquals(URIS[1], this.service.getCurrentItem().uri);
      assertEquals(1, this.playlist.getCurrentIndex());
      assertEquals(AudioService.State.Playing, this.playlist.playerState);
      assertEquals(DURATION, this.service.getDuration());
      assertEquals("B", shadowOf(shadowOf(this.service).getLastForegroundNotification()).getContentTitle());
   }

   @Test
   public void assetItemPlaysFromThePlaylistFolder() {
      // The asset items are not among the registered URIs, so a provider that answers for every
      // data source lets them prepare.
      ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
      this.service.setPlaylist(new Playlist.PlaylistExpander("Audio553630/playlist_2", "Songs").fromResources(this.app,
         R.array.Audio553630_track_files, R.array.Audio553630_track_titles, R.array.Audio553630_track_descriptions, R.array.Audio553630_track_types).build());
      send(this.service.getPlayAction(), 1);
      assertEquals("Playing", lastState());
      // The item keeps the bare file name from the resource array, and playing it does not count
      // as streaming.
      assertEquals("evening_tone.ogg", this.service.getCurrentItem().uri);
      assertFalse(this.service.isStreaming());
   }

   @Test
   public void pauseKeepsThePositionAndPlayResumesIt() {
      send(this.service.getPlayAction(), 0);
      // After 1000 ms of playback the paused position is at least 1000. On resume a 250 ms drift
      // is allowed, because send idles 200 ms after the play command while the track runs again.
      idle(1000);
      send(this.service.getPauseAction(), -1);
      assertEquals("Paused", lastState());
      int position = this.service.getCurrentPosition();
      assertTrue(position >= 1000);
      send(this.service.getPlayAction(), 0);
      assertEquals("Playing", lastState());
      assertEquals(position, this.service.getCurrentPosition(), 250);
   }

   @Test
   public void nextAndPreviousMoveThroughThePlaylist() {
      send(this.service.getPlayAction(), 0);
      send(this.service.getNextAction(), -1);
      assertEquals(URIS[1], this.service.getCurrentItem().uri);
      assertEquals("Playing", lastState());
      // From index 1 the first previous goes to 0 and the second wraps to the last track, index 2,
      // whose title C is then announced.
      send(this.service.getPreviousAction(), -1);
      send(this.service.getPreviousAction(), -1);
      assertEquals(URIS[2], this.service.getCurrentItem().uri);
      assertEquals("C", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
   }

   @Test
   public void stopReleasesTheTrackAndLeavesTheForeground() {
      send(this.service.getPlayAction(), 0);
      send(this.service.getStopAction(), -1);
      assertEquals("Stopped", lastState());
      assertTrue(this.service.isStopped());
      assertEquals(-1, this.service.getCurrentPosition());
      assertTrue(shadowOf(this.service).isForegroundStopped());
   }

   @Test
   public void endOfLastTrackStopsUnderRepeatOffAndWrapsUnderAllTracks() {
      send(this.service.getPlayAction(), 2);
      // Idling the full duration on the last track reaches completion; under the default repeat
      // mode the service stops instead of advancing.
      idle(DURATION);
      assertEquals("Stopped", lastState());

      this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
      // Under ALL_TRACKS the same completion on index 2 wraps to index 0 and keeps playing.
      send(this.service.getPlayAction(), 2);
      idle(DURATION);
      assertEquals("Playing", lastState());
      assertEquals(URIS[0], this.service.getCurrentItem().uri);
   }

   @Test
   public void trackThatFailsToPrepareBroadcastsError() {
      // Preparing the second URI now throws, so the service must end Stopped and carry the
      // exception message in the error broadcast.
      ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("unreachable"));
      send(this.service.getPlayAction(), 1);
      assertEquals("Stopped", lastState());
      assertTrue(last(AudioService.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("unreachable"));
   }

   @Test
   public void errorWhilePlayingPreparesTheTrackAgainWhereItWas() {
      final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
      // Keeps the shadow of the most recently created player, which is the one playing track 0
      // when the error is injected.
      ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
      send(this.service.getPlayAction(), 0);
      idle(2000);
      assertTrue(this.service.getCurrentPosition() >= 2000);
      // An error mid-playback must make the service prepare the same track once more and resume at
      // or past the 2000 ms it had reached, without an error broadcast.
      created[0].invokeErrorListener(1, -1004);
      idle(200);
      assertEquals("Playing", lastState());
      assertEquals(1, this.service.retryCount);
      assertTrue(this.service.getCurrentPosition() >= 2000);
      assertEquals(null, last(AudioService.BROADCAST_ERROR));
   }

   @Test
   public void playForAnotherPlaylistLoadsItThroughItsManagerThenPlays() throws IOException {
      Playlist saved = newPlaylist("Audio553630/playlist_2");
      new Playlist.PlaylistLoader(saved).write(this.app, "Audio553630_playlist.json");
      Intent load = Audio553630_PlaylistManager.createLoadIntent(this.app, "Audio553630_playlist.json");
      // As the screens build it for a finished download.
      Intent play = new Intent("com.calvinix.nattinatasha.karolg.audio.action.PLAY", null, this.app, AudioService.class);
      play.putExtra(EXTRA + "TRACK_INDEX", 2);
      play.putExtra(EXTRA + "PLAYER_TYPE", 0);
      play.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
      play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio553630_PlaylistManager.getKeyPrefix());
      play.putExtra(EXTRA + "TITLE", "C");
      // The play intent names a playlist other than the current one and carries a pending intent
      // that starts that playlist's manager with its load job.
      play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.app, 7, load, 0));
      this.service.onStartCommand(play, 0, 2);

      // Robolectric records started services without running them, so the test checks that the
      // load intent went out and runs the manager's onHandleIntent itself. Once the playlist is
      // loaded, the service must switch to it and play index 2.
      Intent sent = shadowOf(this.app).getNextStartedService();
      assertEquals(load.getAction(), sent.getAction());
      Robolectric.buildService(Audio553630_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
      idle(200);
      assertEquals(saved.id, this.service.getPlaylist().id);
      assertEquals(2, this.service.getPlaylist().getCurrentIndex());
      assertEquals("Playing", lastState());
   }
}
