/*
 * Robolectric tests of MusicPlayService that talk to it through broadcasts whose actions start
 * with com.solvito.GWyuan.tiku.action. ShadowMediaPlayer is given media info for one local path
 * and two stream URLs, so setting those sources and preparing them succeed with set lengths and
 * delays. The service's own MediaPlayer is read from its private player field, so the tests check
 * the real playback state and position, while the PLAY_STATE, PLAY_UPDATE_PROGRESS and
 * CURRENT_MUSIC_CHANGED broadcasts it sends back are collected in order. Simulated time advances
 * only through the main looper, which sets how far playback moves.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
    private static final String ACTION = "com.solvito.GWyuan.tiku.action.";
    private static final String LOCAL = "/sdcard/lesson.mp3";
    private static final String STREAM = "http://127.0.0.1/lesson.mp3";
    private static final String SECURE_STREAM = "https://127.0.0.1/lesson.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<Intent>();
    private MusicPlayService service;
    private MediaPlayer player;

    @Before
    public void setUp() {
        // MediaInfo takes the length and then the preparation delay in milliseconds: the local
        // file is 10000 ms long and prepares at once, while each stream is 200000 ms long and
        // needs 500 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(200000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE_STREAM), new ShadowMediaPlayer.MediaInfo(200000, 500));
        IntentFilter filter = new IntentFilter(ACTION + "PLAY_STATE");
        filter.addAction(ACTION + "PLAY_UPDATE_PROGRESS");
        filter.addAction(ACTION + "CURRENT_MUSIC_CHANGED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(MusicPlayService.class).create().get();
        // Reflection on the private field player; the tests break if that field is renamed.
        player = ReflectionHelpers.getField(service, "player");
    }

    private void send(String action, Intent extras) {
        // Copies the given intent's extras, sets the action, then drains the main looper so the
        // service has handled the broadcast before the test continues.
        app.sendBroadcast(new Intent(extras).setAction(ACTION + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String path) {
        send("PLAY", new Intent().putExtra("newmediapath", path));
    }

    /**
     * Newest collected intent with that action, or null when none has been sent.
     */
    private Intent last(String action) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(ACTION + action))
                return sent.get(i);
        }
        return null;
    }

    @Test
    public void playsALocalFileWithProgressToItsEnd() throws Exception {
        play("");
        // An empty path is ignored: nothing is sent back and nothing plays.
        assertTrue(sent.isEmpty());
        assertFalse(player.isPlaying());

        play(LOCAL);
        assertTrue(player.isPlaying());
        // The state sent on start is 1, and the duration is the 10000 ms from the media info.
        assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
        assertEquals(10000, last("PLAY_STATE").getIntExtra("playduration", 0));
        // Progress is reported by the service's worker thread, so the test sleeps and drains the
        // looper until one update arrives, for at most 100 rounds of 20 ms.
        for (int i = 0; i < 100 && last("PLAY_UPDATE_PROGRESS") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No simulated time has passed yet, so the reported position is still 0.
        assertEquals(0, last("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", -1));

        // Advancing 11 s runs past the 10 s length, so the shadow completes playback and the
        // service sends state 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
    }

    @Test
    public void aStreamIsPreparedAsynchronouslyAndSeeksOnlyWithinTheBuffer() {
        play(SECURE_STREAM);
        // A stream prepares asynchronously, so nothing is sent until its 500 ms delay has passed;
        // the https address is replaced by the next play before that happens.
        assertEquals(null, last("PLAY_STATE"));
        play(STREAM);
        assertEquals(null, last("PLAY_STATE"));
        // 600 ms exceeds the 500 ms delay, so the stream is prepared and playing, with its
        // duration of 200000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(player.isPlaying());
        assertEquals(200000, last("PLAY_STATE").getIntExtra("playduration", 0));

        // The shadow does not simulate buffering, so the listener the service registered is read
        // from MediaPlayer's private field and called directly with 40 percent.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player, 40);
        shadowOf(Looper.getMainLooper()).idle();
        // The buffered percentage is passed on as secondaryProgress.
        assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
        // 40 percent of 200000 ms is 80000 ms, so a seek to 90000 lies beyond the buffer and is
        // refused, while the seek to 70000 below is within it and is applied.
        send("SEEKTO", new Intent().putExtra("currentProgress", 90000));
        assertTrue(player.getCurrentPosition() < 90000);
        send("SEEKTO", new Intent().putExtra("currentProgress", 70000));
        assertEquals(70000, player.getCurrentPosition());
    }

    @Test
    public void anAnalysisStartsAtItsOffsetAndSendsNoDuration() {
        // With fromanaly set, playback starts at playstartmills, 3000 ms, and the PLAY_STATE sent
        // back carries no duration.
        send("PLAY", new Intent().putExtra("newmediapath", LOCAL).putExtra("fromanaly", true)
                .putExtra("playduration", 5000).putExtra("playstartmills", 3000));
        assertEquals(3000, player.getCurrentPosition());
        assertFalse(last("PLAY_STATE").hasExtra("playduration"));
        // A seek still moves to 7000, which lies inside the 10000 ms file.
        send("SEEKTO", new Intent().putExtra("currentProgress", 7000));
        assertEquals(7000, player.getCurrentPosition());
    }

    @Test
    public void pauseAndResume() {
        play(LOCAL);
        // Two simulated seconds of playback bring the position to 2000 before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send("PAUSE", new Intent());
        assertFalse(player.isPlaying());
        // newmedia false resumes the current source instead of loading a new one, so the position
        // stays at 2000.
        send("PLAY", new Intent().putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());
    }

    @Test
    public void stop() {
        play(LOCAL);
        send("STOP", new Intent());
        // STOP leaves the player in the shadow's STOPPED state.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void seekMovesWithinTheFileAndIgnoresATargetOutOfRange() {
        play(LOCAL);
        // 4000 lies inside the 10000 ms file, so the seek is applied.
        send("SEEKTO", new Intent().putExtra("currentProgress", 4000));
        assertEquals(4000, player.getCurrentPosition());
        // A target equal to the length and a negative one are both ignored, so only 0 up to just
        // under 10000 moves the position.
        send("SEEKTO", new Intent().putExtra("currentProgress", 10000));
        send("SEEKTO", new Intent().putExtra("currentProgress", -1));
        assertEquals(4000, player.getCurrentPosition());
    }

    @Test
    public void stopServiceStopsTheServiceAndItsWorkerWhilePlaying() throws Exception {
        play(LOCAL);
        // Gives the worker thread time to start before the service is stopped.
        Thread.sleep(200);
        send("PLAY_STOP_SERVICE", new Intent());
        // Under Robolectric, stopSelf only records the stop and does not call onDestroy.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The worker is read from the private workThread field before onDestroy runs.
        Thread worker = ReflectionHelpers.getField(service, "workThread");
        // onDestroy is called by hand because stopSelf did not call it; the worker must then end
        // within 3 s.
        service.onDestroy();
        worker.join(3000);
        assertFalse(worker.isAlive());
    }
}
