/*
 * Drives MusicPlayService through broadcasts under Robolectric, with ShadowMediaPlayer standing in
 * for real media. Each test sends commands such as PLAY, PAUSE, SEEKTO and STOP, then checks the
 * player's state and position and the broadcasts the service sends back. Time moves only when a
 * test idles the main looper for some milliseconds, except for progress updates, which arrive in
 * real time.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
    private static final String ACTION = "com.solvito.WNKGWyuan.tiku.action.";
    private static final String FILE = "/sdcard/lesson.mp3";
    private static final String STREAM = "http://localhost/lesson.mp3";
    private static final String SECURE_STREAM = "https://localhost/lesson.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicPlayService> controller;
    /**
     * The newest MediaPlayer created anywhere in the test, captured by the create listener.
     */
    private MediaPlayer player;
    private boolean destroyed;

    @Before
    public void setUp() {
        // the host's part: each source's duration and preparation delay
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // MediaInfo takes a duration and a preparation delay. The file lasts 60 s and is ready at
        // once, while both streams last 90 s and are prepared 500 ms after preparation starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(90000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE_STREAM), new MediaInfo(90000, 500));
        controller = Robolectric.buildService(MusicPlayService.class).create();
    }

    @After
    public void tearDown() {
        if (!destroyed) {
            controller.destroy();
        }
    }

    private void send(String action, Intent extras) {
        app.sendBroadcast(extras.setAction(ACTION + action));
        // Runs only the tasks already due, without moving the clock, so the command and its
        // immediate effects are handled.
        idle(0);
    }

    private void play(String path) {
        send("PLAY", new Intent().putExtra("newmedia", true).putExtra("newmediapath", path));
    }

    private void idle(int millis) {
        // Advancing the looper's clock is what moves the shadow player's position and fires its
        // delayed prepare and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void buffer(int percent) {
        MediaPlayer.OnBufferingUpdateListener listener =
                ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, percent);
        idle(0);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void playsAFile() {
        play(FILE);
        // With no preparation delay, the file is playing as soon as the PLAY command has been
        // handled.
        assertTrue(player.isPlaying());
        Intent state = sent("PLAY_STATE").get(0);
        // Play state 1 comes with the duration in milliseconds.
        assertEquals(1, state.getIntExtra("playState", 0));
        assertEquals(60000, state.getIntExtra("playduration", 0));
    }

    @Test
    public void playsAStreamOncePrepared() {
        play(STREAM);
        // The stream still has 500 ms of preparation left, so it must not be playing yet.
        assertFalse(player.isPlaying());
        idle(500);
        assertTrue(player.isPlaying());
        assertEquals(90000, sent("PLAY_STATE").get(0).getIntExtra("playduration", 0));
        buffer(40);
        // The buffered percent is passed on unchanged as secondaryProgress.
        assertEquals(40, sent("CURRENT_MUSIC_CHANGED").get(0).getIntExtra("secondaryProgress", 0));
        // Switching to the https stream must wait for preparation again rather than start at once.
        play(SECURE_STREAM);
        assertFalse(player.isPlaying());
        idle(500);
        assertTrue(player.isPlaying());
    }

    @Test
    public void playsFromAnAnalysisAtItsStart() {
        send("PLAY", new Intent().putExtra("newmediapath", FILE).putExtra("fromanaly", true)
                .putExtra("playduration", 20000).putExtra("playstartmills", 15000));
        // In the analysis case, playback must begin at playstartmills rather than at 0.
        assertEquals(15000, player.getCurrentPosition());
        Intent state = sent("PLAY_STATE").get(0);
        assertEquals(1, state.getIntExtra("playState", 0));
        // This case reports the play state without a duration.
        assertFalse(state.hasExtra("playduration"));
    }

    @Test
    public void pausesAndResumes() {
        play(FILE);
        idle(3000);
        send("PAUSE", new Intent());
        assertFalse(player.isPlaying());
        send("PLAY", new Intent().putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        // Three seconds of idling moved the position to 3000 ms. A resume with newmedia false must
        // keep that position.
        assertEquals(3000, player.getCurrentPosition());
    }

    @Test
    public void stops() {
        play(FILE);
        send("STOP", new Intent());
        assertEquals(State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void seeksWithinAFileAndResumesIfPaused() {
        play(FILE);
        send("PAUSE", new Intent());
        send("SEEKTO", new Intent().putExtra("currentProgress", 30000));
        assertEquals(30000, player.getCurrentPosition());
        // A seek on a paused file also resumes playback.
        assertTrue(player.isPlaying());
        send("SEEKTO", new Intent().putExtra("currentProgress", 60000));
        // A seek to 60000, the whole length of the file, leaves the position at 30000.
        assertEquals(30000, player.getCurrentPosition());
    }

    @Test
    public void seeksAStreamOnlyWithinItsBufferedPart() {
        play(STREAM);
        idle(500);
        buffer(50);
        // 50% buffered of 90000 ms is 45000 ms, so a seek to 50000 is refused and the position
        // stays at 0.
        send("SEEKTO", new Intent().putExtra("currentProgress", 50000));
        assertEquals(0, player.getCurrentPosition());
        send("SEEKTO", new Intent().putExtra("currentProgress", 40000));
        assertEquals(40000, player.getCurrentPosition());
    }

    @Test
    public void sendsProgressWhilePlaying() throws InterruptedException {
        play(FILE);
        // Progress updates arrive without the main looper being idled, so the test polls in real
        // time for up to 50 × 100 ms.
        for (int i = 0; i < 50 && sent("PLAY_UPDATE_PROGRESS").size() < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(sent("PLAY_UPDATE_PROGRESS").size() >= 2);
        assertTrue(sent("PLAY_UPDATE_PROGRESS").get(1).hasExtra("currentProgress"));
    }

    @Test
    public void reportsCompletion() {
        play(FILE);
        // 61000 ms passes the 60000 ms duration, so the shadow player completes. The second play
        // state must then be 4.
        idle(61000);
        assertEquals(4, sent("PLAY_STATE").get(1).getIntExtra("playState", 0));
    }

    @Test
    public void stopsItselfAndReleasesOnDestroy() throws InterruptedException {
        play(FILE);
        // This command must make the service call stopSelf on itself.
        send("PLAY_STOP_SERVICE", new Intent());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        Thread workThread = ReflectionHelpers.getField(controller.get(), "workThread");
        controller.destroy();
        destroyed = true;
        // Destroy must end the service's workThread within 2 s, release the player, and unregister
        // every receiver.
        workThread.join(2000);
        assertFalse(workThread.isAlive());
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
