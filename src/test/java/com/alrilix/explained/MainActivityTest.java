/*
 * Robolectric tests that drive MainActivity against a local HTTP server serving the update
 * metadata JSON, whose status and body each test sets before the activity starts. Each test starts
 * the activity with one of the start helpers, which wait for the update check. It then moves the
 * main looper's clock forward, calls the WebView's JavaScript interface or fires the intro video's
 * surface, and reads back the overlay views, dialogs, media players and download requests. The
 * server thread reads the shared status and body fields, and the media create listener fills the
 * players list.
 */
package com.alrilix.explained;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only the JSON path is served, so this URL is never fetched; the tests compare the download
     * request's URI and the browser intent's data against it.
     */
    private static final String APK = "http://127.0.0.1/downloads/explained-update.apk";
    /**
     * versionCode 2 counts as newer, since the same answer with versionCode 1 lets the app go on.
     * Tests derive their other answers from this one with replace.
     */
    private static final String UPDATE = "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkUrl\":\"" + APK + "\",\"message\":\"Serve la 1.1\"}";

    /**
     * Every MediaPlayer in creation order: the menu music comes first, and each surface event
     * appends a video player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private HttpServer server;
    /**
     * Defaults answer 404 with an empty body; start overwrites both before the activity is built.
     */
    private int status = 404;
    private String body = "";

    @Before
    public void setUp() throws IOException {
        // Without a WebView package and media info, the activity's WebView and players could not
        // be set up under Robolectric.
        Launch.giveDeviceParts();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Port 0 lets the system pick a free port, which is read back below to build the metadata
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/downloads/android-release.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // tearDown clears the property, so no test sees a URL left over from another test's
        // server.
        System.setProperty("explained.updateMetadataUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/downloads/android-release.json");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("explained.updateMetadataUrl");
    }

    private MainActivity start(int answerStatus, String answer) throws Exception {
        return start(Robolectric.buildActivity(MainActivity.class), answerStatus, answer);
    }

    /**
     * Status and body must be set before setup, because the update check starts while the activity
     * is built. awaitUpdateCheck polls for at most about 10 s and returns whether or not the check
     * finished.
     */
    private MainActivity start(ActivityController<MainActivity> controller, int answerStatus, String answer) throws Exception {
        status = answerStatus;
        body = answer;
        MainActivity activity = controller.setup().get();
        Launch.awaitUpdateCheck(activity);
        return activity;
    }

    /**
     * Advances the looper's fake clock and runs every task due in that time, so the 10 s and 20 s
     * intro limits pass instantly.
     */
    private static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Leaving the intro removes its views, so a missing badge means the overlay is gone.
     */
    private static boolean introShown(MainActivity activity) {
        return activity.findViewById(R.id.nativeVersionBadge) != null;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Looks up the object registered on the WebView as ExplainedNativeAssets and invokes a public
     * no-argument method by name, as page script would. setAccessible lets the call through even
     * if the object's class is not public. The idle afterwards runs whatever the method posted to
     * the main thread.
     */
    private static Object call(MainActivity activity, String method) throws Exception {
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("ExplainedNativeAssets");
        java.lang.reflect.Method target = bridge.getClass().getMethod(method);
        target.setAccessible(true);
        Object result = target.invoke(bridge);
        shadowOf(getMainLooper()).idle();
        return result;
    }

    /**
     * Builds the same android.resource URI form that the bridge returns, so it can be compared
     * with a player's data source.
     */
    private static DataSource raw(int id) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://com.alrilix.explained/" + id));
    }

    /**
     * Acts as the system handing the TextureView a surface of the given size. The newest player is
     * taken to be the video player this event created.
     */
    private MediaPlayer surfaceAvailable(MainActivity activity, int width, int height) {
        TextureView video = activity.findViewById(R.id.nativeIntroVideo);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
        return players.get(players.size() - 1);
    }

    /**
     * The first enqueue is a filler request, and the positive button should enqueue the update
     * request after it. If the tap enqueues nothing, the request returned is the filler.
     */
    private static DownloadManager.Request updateNow(MainActivity activity) {
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other"))); // a device numbers downloads from 1
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
    }

    /**
     * Matrix values come row-major, so index 2 is the x translation and index 4 the y scale.
     */
    private static float[] transform(MainActivity activity) {
        float[] values = new float[9];
        ((TextureView) activity.findViewById(R.id.nativeIntroVideo)).getTransform(null).getValues(values);
        return values;
    }

    @Test
    public void startLoadsTheWebAppUnderTheIntroWithBadgeMusicAndBridge() throws Exception {
        MainActivity activity = start(404, "");

        // The web app loads under the intro overlay, behind transparent system bars.
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl().startsWith("http"));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        assertTrue(introShown(activity));
        assertEquals("v1.0", text(activity, R.id.nativeVersionBadge));
        assertNotNull(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("ExplainedNativeAssets"));
        MediaPlayer music = players.get(0);
        assertTrue(shadowOf(music).isReallyPlaying());
        assertEquals(0.7f, shadowOf(music).getLeftVolume(), 0f);
    }

    @Test
    public void introVideoFitsTheSurfaceAndCoversTheView() throws Exception {
        MainActivity activity = start(404, "");

        // A wider-than-tall surface (200 by 100) selects the landscape clip, and a taller one (100
        // by 200) selects the vertical clip.
        assertEquals(raw(R.raw.intro), shadowOf(surfaceAvailable(activity, 200, 100)).getDataSource());
        MediaPlayer video = surfaceAvailable(activity, 100, 200);
        assertEquals(raw(R.raw.intro_vertical), shadowOf(video).getDataSource());
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(video).isReallyPlaying() && video.isLooping());
        assertEquals(0f, shadowOf(video).getLeftVolume(), 0f);
        // the view stretches the video to its own size; the host reports a 0x0 video, taken as 1x1
        assertArrayEquals(new float[] {2f, 0f, -50f, 0f, 1f, 0f, 0f, 0f, 1f}, transform(activity), 0.01f);

        TextureView view = activity.findViewById(R.id.nativeIntroVideo);
        // The listener is read from MediaPlayer's private field and called by hand to report a
        // real video size. A video of W/4 by H/2 has half the view's aspect ratio, so covering the
        // view doubles y and leaves x at 1.
        MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(video, "mOnVideoSizeChangedListener");
        sizeListener.onVideoSizeChanged(video, view.getWidth() / 4, view.getHeight() / 2);
        float[] values = transform(activity);
        assertEquals(1f, values[Matrix.MSCALE_X], 0.01f);
        assertEquals(2f, values[Matrix.MSCALE_Y], 0.01f);
    }

    @Test
    public void introGoesAfterTenSecondsWithTheWebAppReadyAndTheCheckDone() throws Exception {
        MainActivity activity = start(404, "");
        // Marking the web app ready leaves only the 10 s minimum wait. The extra 1200 ms lets the
        // overlay's removal finish, after which the music player is released.
        call(activity, "notifyAppReady");
        idleFor(9000);
        assertTrue(introShown(activity));

        idleFor(1000 + 1200);
        assertFalse(introShown(activity));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void introGoesAtTwentySecondsWithoutTheWebApp() throws Exception {
        // With no notifyAppReady call, the overlay holds until the 20 s limit.
        MainActivity activity = start(404, "");
        idleFor(19000);
        assertTrue(introShown(activity));

        idleFor(1000 + 1200);
        assertFalse(introShown(activity));
    }

    @Test
    public void videoThatCannotBeSetUpEndsTheMinimumWait() throws Exception {
        // The vertical clip's setDataSource throws, so the 100 by 200 surface fails at once. With
        // the app ready, 1200 ms is then enough for the intro to go, well before 10 s.
        ShadowMediaPlayer.addException(raw(R.raw.intro_vertical), new IOException("no decoder"));
        MainActivity activity = start(404, "");
        call(activity, "notifyAppReady");
        surfaceAvailable(activity, 100, 200);
        idleFor(1200);
        assertFalse(introShown(activity));
    }

    @Test
    public void bridgeNamesTheAppsMusic() throws Exception {
        MainActivity activity = start(404, "");
        assertEquals("android.resource://com.alrilix.explained/" + R.raw.moonlit_decks, call(activity, "getMenuMusicUrl"));
        assertEquals("android.resource://com.alrilix.explained/" + R.raw.arcane_decks_rising, call(activity, "getMatchMusicUrl"));
    }

    @Test
    public void newerVersionRequiresTheUpdateAndKeepsTheIntro() throws Exception {
        // The required update keeps the overlay even after the 11.2 s that clears it in other
        // tests.
        MainActivity activity = start(200, UPDATE);
        call(activity, "notifyAppReady");
        idleFor(10000 + 1200);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Aggiornamento richiesto", shadowOf(dialog).getTitle());
        assertEquals("Serve la 1.1", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(introShown(activity));

        // A second activity with an empty message shows the built-in text instead.
        start(200, UPDATE.replace("Serve la 1.1", ""));
        assertEquals("E' disponibile una versione piu' recente dell'app. Devi aggiornare per continuare.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void otherAnswersLetTheAppGoOn() throws Exception {
        // A version that is not newer, a missing APK URL, a server error and a body that is not
        // JSON each behave like no update. The answer body serves as the assertion message, naming
        // the failing case.
        String[][] answers = {
                {"200", UPDATE.replace("\"versionCode\":2", "\"versionCode\":1")},
                {"200", UPDATE.replace(APK, "")},
                {"500", UPDATE},
                {"200", "<html>"},
        };
        for (String[] answer : answers) {
            MainActivity activity = start(Integer.parseInt(answer[0]), answer[1]);
            call(activity, "notifyAppReady");
            idleFor(10000 + 1200);
            assertNull(answer[1], ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(answer[1], introShown(activity));
        }
    }

    @Test
    public void updateNowDownloadsTheApkAndShowsItsProgress() throws Exception {
        MainActivity activity = start(200, UPDATE);
        DownloadManager.Request request = updateNow(activity);
        assertEquals(APK, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/explained-update.apk"));
        assertEquals("Download aggiornamento in corso...", text(activity, R.id.nativeUpdateStatusText));
        assertEquals("...", text(activity, R.id.nativeUpdateProgressText));

        // Progress comes from polling: 50 of 200 bytes is 25 percent once a 350 ms poll has run.
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(50);
        idleFor(350);
        assertEquals("25%", text(activity, R.id.nativeUpdateProgressText));

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idleFor(350);
        assertEquals("Download completato. Installa manualmente l'APK per aggiornare il gioco.",
                text(activity, R.id.nativeUpdateStatusText));
        // A successful download starts no installer activity; it only tells the user to install by
        // hand.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idleFor(20000);
        assertTrue(introShown(activity)); // a required update keeps the overlay past the 20 s limit
    }

    @Test
    public void closeEndsTheApp() throws Exception {
        MainActivity activity = start(200, UPDATE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadsOpenTheApkInTheBrowser() throws Exception {
        MainActivity activity = start(200, UPDATE);
        // First case: the poll sees the failure and opens the APK URL with ACTION_VIEW.
        shadowOf(updateNow(activity)).setStatus(DownloadManager.STATUS_FAILED);
        idleFor(350);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(APK, browser.getDataString());

        activity = start(200, UPDATE);
        DownloadManager.Request request = updateNow(activity);
        long id = shadowOf(request).getId();
        // A completion broadcast for another download id is ignored. The matching id then opens
        // the browser at once, because idle() does not move the clock to the next poll.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
        assertEquals(APK, shadowOf(activity).getNextStartedActivity().getDataString());

        // With an ftp URL, the browser opens straight from the update button, with no download
        // status set.
        activity = start(200, UPDATE.replace("http:", "ftp:"));
        updateNow(activity);
        assertEquals(APK.replace("http:", "ftp:"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void destroyReleasesThePlayersAndTheDownloadReceiver() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The surface event adds a video player beside the music player, so destroy has to release
        // both.
        surfaceAvailable(start(controller, 404, ""), 100, 200);
        controller.pause().stop().destroy();

        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(complete));
    }
}
