/*
 * Runs the SDK's utilities end to end in one Robolectric test against a local stub server,
 * printing each result. Setup gives the application Context to AppUtil, the ids to
 * MpsdkNativeUtils and the Context to PlayTimePrefs. It then runs Base64 and MD5, the play-time
 * store, two downloads of one URL and four reports. download() waits for callbacks by idling the
 * main Looper, while the reports are awaited by polling the stub's request log.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galrenex.leto.game.base.utils.Base64;
import com.galrenex.leto.game.base.utils.DownloadCallback;
import com.galrenex.leto.game.base.utils.MD5;
import com.galrenex.leto.game.base.utils.PlayTimePrefs;
import com.galrenex.leto.game.base.utils.UrlFileCache;
import com.talretia.game.mpsdk.utils.AppUtil;
import com.talretia.game.mpsdk.utils.MpsdkNativeUtils;
import com.talretia.game.mpsdk.utils.Report;
import com.talretia.game.mpsdk.utils.SPManager;
import com.talretia.game.mpsdk.utils.Statistic;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.StubServer;

/**
 * The host's part: Robolectric's application stands for the game. It hands in the Context and the
 * ids, runs each job once and prints what came back and what the stub server received.
 * Run: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Static so that the static waitFor() can read its request log.
     */
    private static StubServer server;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, such as the SDK's Log.d failure lines, to the console.
        ShadowLog.stream = System.out;
        server = StubServer.start(); // also points the SDK's address settings at it
        Application app = RuntimeEnvironment.getApplication();
        // Must come before MpsdkNativeUtils.init, which stores the open id in SharedPreferences
        // through AppUtil.getCurContext() and would fail on a null Context.
        AppUtil.init(app);
        MpsdkNativeUtils.init("1001", "player-42");
        PlayTimePrefs.init(app);

        String text = "Hello, mini game!";
        String encoded = Base64.encode(text.getBytes("utf-8"));
        System.out.println("Base64.encode(\"" + text + "\") = " + encoded
                + ", decoded back: \"" + new String(Base64.decode(encoded), "utf-8") + "\"");
        System.out.println("MD5.md5(\"" + text + "\") = " + MD5.md5(text));

        PlayTimePrefs.addTodayPlayTime(60);
        PlayTimePrefs.addTodayPlayTime(90);
        System.out.println("Today's play time after adding 60 s and 90 s: " + PlayTimePrefs.getTodayPlayTime() + " s");
        System.out.print("isShowToast: " + PlayTimePrefs.isShowToast());
        PlayTimePrefs.setShowToast(false);
        System.out.println(", after setShowToast(false): " + PlayTimePrefs.isShowToast());

        byte[] level = new byte[10000];
        server.putFile("/games/level1.bin", level);
        String url = server.address() + "/games/level1.bin";
        download(app, url);
        int requests = server.requests("/games/level1.bin").size();
        System.out.println("isCached: " + UrlFileCache.getInstance(app).isCached(url) + " (the download sent " + requests + " requests)");
        // A second get of the same URL; once the file is cached it should add no requests, so the
        // printed difference is expected to be 0.
        download(app, url);
        System.out.println("The second get sent " + (server.requests("/games/level1.bin").size() - requests) + " requests");

        long now = System.currentTimeMillis();
        Report.getInstance().reportEvent("player-42", "1001", 1001, "level=1", "score 100");
        Report.getInstance().reportTTTransformActive("1001", "player-42", Report.TRANSFORM_ACTIVE_SCENE_START, now);
        // The account time is exactly one day earlier, so it falls on yesterday and the retention
        // report is sent.
        Report.getInstance().reportTTTransformNextDayRetention("1001", "player-42", now - 24L * 60 * 60 * 1000);
        Statistic.reportOnlineTime(150);
        // The event, the activation's 999400 and the retention's 999402; two TT requests; one online time.
        waitFor("/MiniGameLog/log/event.action", 3);
        // Each wait gives up after about 10 s without failing, so a missing request shows only as
        // a shorter printout.
        waitFor("/up/index", 2);
        waitFor("/OnlineTimeReport/data/report.action", 1);
        System.out.println("Stored activation state: " + SPManager.getInstance().getTransformActiveState());
        System.out.println("Stored next-day retention state: " + SPManager.getInstance().getTransformNextDayRetentionState());
        for (String path : new String[] {"/MiniGameLog/log/event.action", "/up/index", "/OnlineTimeReport/data/report.action"}) {
            for (StubServer.Request request : server.requests(path)) {
                System.out.println("stub received: " + request);
            }
        }
    }

    /**
     * Starts a cached download and blocks until onComplete or onError has run, or 1000 rounds have
     * passed. The flag is a one-element array because the anonymous callback can only capture
     * effectively final locals.
     */
    private static void download(Application app, String url) throws InterruptedException {
        final boolean[] done = {false};
        UrlFileCache.getInstance(app).get(url, new DownloadCallback() {
            public void onStart(String url) {
                System.out.println("onStart " + url);
            }

            public void onProgress(String url, int percent) {
                System.out.println("onProgress " + percent + "%");
            }

            public void onComplete(String url, File localFile) {
                System.out.println("onComplete " + localFile + " (" + localFile.length() + " bytes)");
                done[0] = true;
            }

            public void onError(String url, String err) {
                System.out.println("onError " + err);
                done[0] = true;
            }
        });
        // The callbacks are posted to the main Looper, which Robolectric does not run by itself
        // here. Idling it each round delivers them, and the 10 ms sleep gives the download thread
        // time.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Polls the stub's log for at least count requests at path, for about 10 s at most. It returns
     * silently on timeout and does not notice extra requests.
     */
    private static void waitFor(String path, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && server.requests(path).size() < count; i++) {
            Thread.sleep(10);
        }
    }
}
