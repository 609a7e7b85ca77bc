/*
 * Drives LiveDownloadService through broadcasts under Robolectric and checks three outputs: the
 * copied file, the DatabaseUtil row, and the notifyWTKlist broadcasts. The downloader copies the
 * file v1 from a temporary folder, and its steps run as main-looper tasks. Tests either run the
 * looper until it is idle or step it one task at a time to stop part way through.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
    /**
     * One prefix serves both directions: the commands the test sends and the list broadcasts the
     * service sends back.
     */
    private static final String ACTION = "com.solvito.WNKGWyuan.tiku.live.vod.";
    private static final int FINISH = VodDownLoadStatus.FINISH.getStatus();

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 8000 bytes take eight 1024-byte chunk steps, the last one 832 bytes, before the end of input
     * is read.
     */
    private final byte[] recording = new byte[8000];
    private ServiceController<LiveDownloadService> controller;
    private boolean destroyed;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(recording, (byte) 7);
        Files.write(server.newFile("v1").toPath(), recording);
        // The downloader reads the recording with id X from the file X in this folder. Clearing
        // the property makes every add fail.
        System.setProperty("gensee.vod.dir", server.getRoot().getPath());
        controller = Robolectric.buildService(LiveDownloadService.class).create();
    }

    @After
    public void tearDown() {
        System.clearProperty("gensee.vod.dir");
        // Some tests destroy the service themselves, and a second destroy would run the teardown
        // path again.
        if (!destroyed) {
            controller.destroy();
        }
    }

    private void send(String action, String vodId) {
        post(action, vodId);
        // idle also runs tasks that are posted while it runs, so an entire download finishes
        // before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void post(String action, String vodId) {
        app.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId));
    }

    /** Delivers the add, then runs as many of the downloader's steps (prepare, start, chunks). */
    private void addAndRun(int steps) {
        post("add", "v1");
        // The loop runs steps + 1 tasks. The first task delivers the add broadcast, and each
        // further task is one downloader step. For example, addAndRun(1) runs the add and then the
        // prepare step.
        for (int i = 0; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private List<Intent> lists() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + "notifyWTKlist").equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private List<VodDownEntity> lastList() {
        List<Intent> lists = lists();
        // Throws IndexOutOfBoundsException when no list has been sent, so a test calls this only
        // after something sends a list.
        return (List<VodDownEntity>) lists.get(lists.size() - 1).getSerializableExtra("vodentity");
    }

    private File saved() {
        // This is where the test expects the copy to land: the vod folder under the app's external
        // files folder.
        return new File(app.getExternalFilesDir(null), "vod/v1");
    }

    private LiveVod row(String vodId) {
        // A fresh helper on each call reads what the service has written so far. It is closed
        // right after the query.
        DatabaseUtil db = new DatabaseUtil(app);
        LiveVod vod = db.queryByVodId(vodId);
        db.close();
        return vod;
    }

    private void assertDownloaded() throws Exception {
        assertArrayEquals(recording, Files.readAllBytes(saved().toPath()));
        // The status column holds the status number as text, so FINISH is compared as FINISH + "".
        assertEquals(FINISH + "", row("v1").status);
        assertEquals(FINISH, lastList().get(0).getnStatus);
    }

    @Test
    public void resumesAnUnfinishedDownloadOnStart() throws Exception {
        // Only the add is delivered, so the download is queued but no step has run when the first
        // service is destroyed.
        addAndRun(0);
        controller.destroy();
        // The second instance must pick up the unfinished download on create, with no new add, for
        // the copy to complete.
        controller = Robolectric.buildService(LiveDownloadService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertDownloaded();
    }

    @Test
    public void addDownloadsTheRecording() throws Exception {
        send("add", "v1");
        assertDownloaded();
        assertEquals("v1", lastList().get(0).getDownloadId);
        assertEquals(100, lastList().get(0).getnPercent);
        assertEquals(8000, lastList().get(0).getnLength);
    }

    @Test
    public void eachStepIsSavedAndSentWithARisingIndex() {
        List<String> statuses = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The row is read as each list arrives, so each status checks that the row was
                // written before that list went out.
                statuses.add(row("v1").status);
            }
        }, new IntentFilter(ACTION + "notifyWTKlist"));
        send("add", "v1");
        assertEquals(Arrays.asList("100", VodDownLoadStatus.START.getStatus() + ""), statuses.subList(0, 2));
        assertEquals(FINISH + "", statuses.get(statuses.size() - 1));
        assertEquals(saved().getAbsolutePath(), row("v1").localPath);
        List<Intent> lists = lists();
        for (int i = 1; i < lists.size(); i++) {
            // Each list's index must be exactly one above the previous list's index, with no gaps
            // or repeats.
            assertEquals(lists.get(i - 1).getIntExtra("index", 0) + 1, lists.get(i).getIntExtra("index", 0));
        }
    }

    @Test
    public void aFailedCopyIsSavedAsFailed() throws Exception {
        // A directory at the target path makes opening the output stream fail in the start step.
        // That step reports an error instead of copying. The vod folder exists as well, so the add
        // itself is accepted.
        Files.createDirectories(saved().toPath());
        send("add", "v1");
        assertEquals(VodDownLoadStatus.FAILED.getStatus() + "", row("v1").status);
        assertEquals(VodDownLoadStatus.FAILED.getStatus(), lastList().get(0).getnStatus);
    }

    @Test
    public void deleteRemovesTheDownloadAndItsFile() {
        send("add", "v1");
        // The delete command names its ids in the vodlist extra, not in vodId.
        app.sendBroadcast(new Intent(ACTION + "delete")
                .putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("v1"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved().exists());
        assertTrue(lastList().isEmpty());
    }

    @Test
    public void stopHaltsTheDownload() {
        // Only the add and the prepare step run, so the file is not yet complete when stop
        // arrives.
        addAndRun(1);
        send("stop", "v1");
        assertEquals(VodDownLoadStatus.STOP.getStatus() + "", row("v1").status);
        assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(0).getnStatus);
        // File.length() gives 0 for a file that was never created, and 0 also passes this check.
        assertTrue(saved().length() < 8000);
    }

    @Test
    public void beginRestartsAStoppedDownload() throws Exception {
        addAndRun(1);
        send("stop", "v1");
        // The downloader accepts a stopped entry again, resets its percent to 0, and opens a new
        // output stream, so the copy starts over from the first byte.
        send("begin", "v1");
        assertDownloaded();
    }

    @Test
    public void refreshSendsTheList() {
        // A refresh with no vodId must produce exactly one list.
        send("notifylist.service", null);
        assertEquals(1, lists().size());
    }

    @Test
    public void destroyStopsListeningAndCallingBack() {
        addAndRun(0);
        controller.destroy();
        destroyed = true;
        // After destroy, the step that addAndRun(0) left pending and this new add must both do
        // nothing. The test also expects that delivering the first add sent no list.
        send("add", "v1");
        assertTrue(lists().isEmpty());
        assertFalse(saved().exists());
    }

    @Test
    public void refusalsShowTheirReason() {
        // Each refusal maps to one downloader check: an empty id, a missing source file, an id
        // already queued or downloading, and no source folder.
        send("add", "");
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
        send("add", "v2");
        assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
        send("add", "v1");
        send("add", "v1");
        assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
        System.clearProperty("gensee.vod.dir");
        // v1 is still queued here, but the source-folder check runs before the duplicate check, so
        // the folder message wins.
        send("add", "v1");
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopLeavesAVodWithNoSavedRecordAlone() {
        // Calls the listener directly for an id that has no row. The service must neither create a
        // row nor send a list.
        controller.get().onDLStop("v1");
        assertEquals("", row("v1").status);
        assertTrue(lists().isEmpty());
    }
}
