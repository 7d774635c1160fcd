/*
 * Robolectric tests of LiveDownloadService that talk to it only through broadcasts whose actions
 * start with com.solvito.GWyuan.tiku.live.vod. The downloader fetches each recording from the site
 * named by the vod.site system property, here a temporary folder given as a file: URL, so a
 * recording is just a file named by its vodId. Results are checked in the livevod rows through
 * DatabaseUtil and in the notifyWTKlist broadcasts collected by setUp. The fetch runs on its own
 * thread and posts its callbacks to the main looper, so tests wait with until(), which sleeps and
 * drains the looper in turn.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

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

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
    /**
     * The database keeps status as text, so the enum's number is compared as a string.
     */
    private static final String FINISH = VodDownLoadStatus.FINISH.getStatus() + "";

    @Rule
    public TemporaryFolder site = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every notifyWTKlist intent in the order it arrived; listed() reads only the newest, and the
     * first test compares the first with the last.
     */
    private final List<Intent> lists = new ArrayList<Intent>();
    private DatabaseUtil db;

    @Before
    public void setUp() {
        // Set before any service exists; the downloader reads the property on every download call
        // and again in its fetch thread.
        System.setProperty("vod.site", "file://" + site.getRoot());
        db = new DatabaseUtil(app);
        // The receiver runs on the main looper, so intents reach lists only when a test drains the
        // looper.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lists.add(intent);
            }
        }, new IntentFilter("com.solvito.GWyuan.tiku.live.vod.notifyWTKlist"));
    }

    // A recording on the site and its row in the database, as the app lists it.
    private byte[] recording(String vodId) throws Exception {
        // The content differs for each vodId, so a mix-up between recordings shows in the byte
        // comparison.
        byte[] bytes = ("lesson " + vodId).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(site.getRoot(), vodId).toPath(), bytes);
        // DatabaseUtil has no insert, so the row is written with raw SQL, with an empty status and
        // a NULL localPath, as for a recording that is listed but not yet fetched.
        db.getWritableDatabase().execSQL("INSERT INTO livevod (vodId, status) VALUES (?, '')", new Object[]{vodId});
        return bytes;
    }

    private ServiceController<LiveDownloadService> service() {
        // Only create() is called, with no start command, so every test relies on broadcasts
        // working from onCreate onward.
        return Robolectric.buildService(LiveDownloadService.class).create();
    }

    private void send(String action, String vodId) {
        // The suffix completes the action, so "add" gives com.solvito.GWyuan.tiku.live.vod.add;
        // the vodId extra may be null.
        app.sendBroadcast(new Intent("com.solvito.GWyuan.tiku.live.vod." + action).putExtra("vodId", vodId));
    }

    private String status(String vodId) {
        // Throws a NullPointerException if there is no row; every caller passes an id inserted by
        // recording().
        return db.queryByVodId(vodId).status;
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s: the sleep lets the download thread progress, and
        // idle() runs the callbacks it posted.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking again after the loop turns a timeout into an assertion failure.
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private VodDownEntity listed(String vodId) {
        // Takes the newest list broadcast, expects a flag of 0 in it, and throws if none has
        // arrived yet.
        Intent last = lists.get(lists.size() - 1);
        assertEquals(0, last.getIntExtra("flag", -1));
        // The list travels as a serializable extra; the loop gives null when the id is absent,
        // which is what the delete test expects.
        for (VodDownEntity entity : (List<VodDownEntity>) last.getSerializableExtra("vodentity")) {
            if (entity.getDownloadId.equals(vodId))
                return entity;
        }
        return null;
    }

    @Test
    public void addFetchesTheRecordingAndTracksItInTheDatabase() throws Exception {
        byte[] bytes = recording("add");
        service();
        send("add", "add");
        until(() -> FINISH.equals(status("add")));

        // localPath points to the fetched copy, which must hold exactly the bytes written to the
        // site.
        assertArrayEquals(bytes, Files.readAllBytes(new File(db.queryByVodId("add").localPath).toPath()));
        VodDownEntity entity = listed("add");
        assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
        // The length comes from the content length that the file: connection reports for the site
        // file.
        assertEquals(bytes.length, entity.getnLength);
        // One download sends several list broadcasts, at least four, and the index extra of the
        // last is larger than that of the first.
        assertTrue(lists.size() >= 4);
        assertTrue(lists.get(lists.size() - 1).getIntExtra("index", 0) > lists.get(0).getIntExtra("index", 0));
    }

    @Test
    public void addToastsAnEmptyIdAndARecordingAlreadyQueued() throws Exception {
        recording("twice");
        service();
        send("add", "");
        shadowOf(Looper.getMainLooper()).idle();
        // An empty vodId is refused with this toast.
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());

        send("add", "twice");
        // Both broadcasts are queued before idle(), so the callbacks posted by the fetch thread
        // cannot run between them: the second add finds the entry still being fetched and is
        // refused with the queue toast.
        send("add", "twice");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
        // The first add still completes normally after the refused second one.
        until(() -> FINISH.equals(status("twice")));
    }

    @Test
    public void stopLeavesTheRowStoppedAndBeginFetchesItAgain() throws Exception {
        recording("stop");
        service();
        send("add", "stop");
        // The stop is delivered in the same idle() as the add; once stopped, the entry is no
        // longer current, so the fetch loop ends and its posted callbacks are dropped, and FINISH
        // never overwrites STOP.
        send("stop", "stop");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VodDownLoadStatus.STOP.getStatus() + "", status("stop"));

        // The row is reset behind the service's back to see what a second stop of the same entry
        // does.
        db.getWritableDatabase().execSQL("UPDATE livevod SET status = '' WHERE vodId = 'stop'");
        int sent = lists.size();
        send("stop", "stop");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", status("stop"));
        // That second stop leaves the row exactly as set here and sends exactly one list
        // broadcast.
        assertEquals(sent + 1, lists.size());

        // begin fetches the stopped entry again from the start until it finishes.
        send("begin", "stop");
        until(() -> FINISH.equals(status("stop")));
    }

    @Test
    public void deleteRemovesTheEntryAndItsFile() throws Exception {
        recording("delete");
        service();
        send("add", "delete");
        until(() -> FINISH.equals(status("delete")));
        // The downloaded file is named by its vodId inside the downloader's folder; the delete
        // must remove this same path.
        File local = new File(db.queryByVodId("delete").localPath);
        assertTrue(local.exists());

        ArrayList<String> ids = new ArrayList<String>();
        ids.add("delete");
        // delete takes a string list under vodlist, not a single vodId extra.
        app.sendBroadcast(new Intent("com.solvito.GWyuan.tiku.live.vod.delete").putStringArrayListExtra("vodlist", ids));
        shadowOf(Looper.getMainLooper()).idle();
        // The newest list must no longer contain the entry, and its file must be gone from disk.
        assertEquals(null, listed("delete"));
        assertFalse(local.exists());
    }

    @Test
    public void notifyListSendsTheListOnRequest() {
        service();
        // The request carries no vodId and is answered with exactly one list broadcast.
        send("notifylist.service", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lists.size());
    }

    @Test
    public void aServiceCreatedAgainResumesAnUnfinishedDownload() throws Exception {
        // Holds every HTTP response back until released, so the first download is still in
        // progress when its service is destroyed.
        CountDownLatch open = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back below for the site
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                open.await();
            } catch (InterruptedException e) {
                // HttpHandler may throw only IOException, so the interruption is wrapped.
                throw new RuntimeException(e);
            }
            // A length of 3 matches the three bytes of the body.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("vod".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        // Overrides the file: site from setUp; recording() is still called for its database row,
        // and the file it writes is not served.
        System.setProperty("vod.site", "http://127.0.0.1:" + server.getAddress().getPort());
        recording("resume");
        try {
            ServiceController<LiveDownloadService> first = service();
            send("add", "resume");
            shadowOf(Looper.getMainLooper()).idle();
            // Destroying the service while the fetch is blocked must not record the download as
            // finished.
            first.destroy();
            // The row must not say FINISH yet, so the FINISH awaited below can only come from the
            // second service.
            assertNotEquals(FINISH, status("resume"));

            service();
            // Responses are released only after the new service exists, so the download it takes
            // over can complete.
            open.countDown();
            until(() -> FINISH.equals(status("resume")));
        } finally {
            // stop(0) closes the server at once; doing it in finally keeps it from outliving a
            // failed test.
            server.stop(0);
        }
    }

    @Test
    public void afterDestroyNoBroadcastReachesTheService() {
        // After destroy, a list request gets no answer, so no receiver of the service is left
        // registered.
        service().destroy();
        send("notifylist.service", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lists.isEmpty());
    }
}
