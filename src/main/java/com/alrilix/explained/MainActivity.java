/*
 * Shows a native intro overlay with looping video, music, a version badge and an update status
 * panel over the web-based app, and removes it only once several conditions hold. Three flags gate
 * the dismissal: the minimum intro time has passed, the web page has reported ready through a
 * JavaScript interface, and a background update check has finished without finding a required
 * update. A timer forces dismissal after the maximum time unless an update is required. When the
 * remote metadata reports a higher version code with an APK URL, a non-cancelable dialog either
 * closes the app or downloads the APK. Progress is tracked by polling DownloadManager and by a
 * completion broadcast, with the browser as the fallback.
 */
package com.alrilix.explained;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Also acts as the TextureView listener, so the intro video player is created only once the
 * texture surface exists and is released when it is destroyed.
 */
public class MainActivity extends BridgeActivity implements TextureView.SurfaceTextureListener {

    /**
     * The intro stays up for at least the minimum time and at most the maximum time; the fade-out
     * runs after dismissal, so the overlay is fully gone about 1.2 s later.
     */
    private static final long INTRO_MIN_DURATION_MS = 10000;
    private static final long INTRO_MAX_DURATION_MS = 20000;
    private static final long INTRO_FADE_OUT_MS = 1200;
    /**
     * Interval between DownloadManager progress queries while an update APK downloads.
     */
    private static final long UPDATE_PROGRESS_POLL_MS = 350;
    /**
     * Default metadata endpoint; checkForRequiredUpdate lets the system property
     * explained.updateMetadataUrl replace it.
     */
    private static final String UPDATE_METADATA_URL = "https://updates.example/downloads/android-release.json";
    /**
     * Saved under the app's external files Downloads directory, so a later download with the same
     * name targets the same path.
     */
    private static final String UPDATE_APK_FILE_NAME = "explained-update.apk";

    /**
     * Every timer and polling runnable runs on the main looper, so these fields are only touched
     * from the UI thread.
     */
    private final Handler startupHandler = new Handler(Looper.getMainLooper());
    private View nativeIntroOverlay;
    private TextView nativeVersionBadge;
    private TextureView nativeIntroVideo;
    private MediaPlayer nativeIntroMusic;
    private MediaPlayer nativeIntroVideoPlayer;
    private Surface nativeIntroVideoSurface;
    private long nativeIntroStartedAt = 0L;
    private View updateStatusPanel;
    private TextView updateStatusText;
    private ProgressBar updateProgressBar;
    private TextView updateProgressText;
    private BroadcastReceiver updateDownloadReceiver;
    /**
     * -1 means no download in progress; the polling and broadcast code ignore any id that is zero
     * or below.
     */
    private long activeUpdateDownloadId = -1L;
    /**
     * The intro is dismissed normally only when both of these flags and updateCheckCompleted are
     * true and updateRequired is false.
     */
    private boolean nativeIntroMinimumElapsed = false;
    private boolean nativeWebAppReady = false;
    private boolean nativeIntroDismissed = false;
    private boolean updateCheckCompleted = false;
    private boolean updateRequired = false;
    private boolean updateDialogVisible = false;
    /**
     * Filled by finishUpdateCheck from the metadata and read later by the dialog, the download and
     * the browser fallback.
     */
    private int pendingUpdateVersionCode = 0;
    private String pendingUpdateVersionName = "";
    private String pendingUpdateApkUrl = "";
    private String pendingUpdateMessage = "";

    /**
     * Hard cap on the intro: it fires even when the web app is not ready or the update check has
     * not returned, but never while an update is required.
     */
    private final Runnable forceDismissIntroRunnable = () -> {
        if (!updateRequired) dismissNativeIntro();
    };
    private final Runnable updateProgressRunnable = this::pollUpdateDownloadProgress;
    /**
     * Marks the minimum duration as reached, then dismisses if the other conditions were already
     * met.
     */
    private final Runnable markIntroMinimumRunnable = () -> {
        nativeIntroMinimumElapsed = true;
        maybeDismissNativeIntro();
    };

    private final class NativeAssetBridge {
        @JavascriptInterface
        public void notifyAppReady() {
            // JavaScript interface methods are called on a WebView background thread, so the flag
            // change and dismissal are posted to the UI thread.
            runOnUiThread(() -> {
                nativeWebAppReady = true;
                maybeDismissNativeIntro();
            });
        }

        @JavascriptInterface
        public String getMenuMusicUrl() {
            // Builds an android.resource URI from the raw resource id, which the page can use as
            // an audio source without copying the file.
            return "android.resource://" + getPackageName() + "/" + R.raw.moonlit_decks;
        }

        @JavascriptInterface
        public String getMatchMusicUrl() {
            return "android.resource://" + getPackageName() + "/" + R.raw.arcane_decks_rising;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws the content behind the system bars, with both bars transparent, for full-bleed
        // layout.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Registered before any download can start, so a completion broadcast cannot arrive
        // unheard.
        registerUpdateDownloadReceiver();
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().addJavascriptInterface(new NativeAssetBridge(), "ExplainedNativeAssets");
        }
        // The overlay goes up first and the update check starts after it, so the update result
        // always finds the overlay fields in place.
        showNativeIntroOverlay();
        checkForRequiredUpdate();
    }

    @Override
    public void onDestroy() {
        // Clears every pending runnable, including the intro timers and the download poll, so none
        // runs against a destroyed activity.
        startupHandler.removeCallbacksAndMessages(null);
        releaseNativeIntroVideo();
        releaseNativeIntroMusic();
        unregisterUpdateDownloadReceiver();
        super.onDestroy();
    }

    private void showNativeIntroOverlay() {
        FrameLayout root = findViewById(android.R.id.content);
        // Without the content root no overlay is shown, and the intro flags stay unset.
        if (root == null) return;

        // Inflated with attachToRoot false so the root's layout params apply; the view is added
        // explicitly below.
        nativeIntroOverlay = LayoutInflater.from(this).inflate(R.layout.native_intro_overlay, root, false);
        nativeIntroVideo = nativeIntroOverlay.findViewById(R.id.nativeIntroVideo);
        nativeVersionBadge = nativeIntroOverlay.findViewById(R.id.nativeVersionBadge);
        updateStatusPanel = nativeIntroOverlay.findViewById(R.id.nativeUpdateStatusPanel);
        updateStatusText = nativeIntroOverlay.findViewById(R.id.nativeUpdateStatusText);
        updateProgressText = nativeIntroOverlay.findViewById(R.id.nativeUpdateProgressText);
        updateProgressBar = nativeIntroOverlay.findViewById(R.id.nativeUpdateProgressBar);
        if (nativeVersionBadge != null) {
            nativeVersionBadge.setText("v" + getInstalledVersionName());
        }
        if (nativeIntroVideo != null) {
            nativeIntroVideo.setSurfaceTextureListener(this);
        }
        root.addView(nativeIntroOverlay);

        // Both timers start together: the minimum fires at 10 s and the forced dismissal at 20 s.
        nativeIntroStartedAt = System.currentTimeMillis();
        startupHandler.postDelayed(markIntroMinimumRunnable, INTRO_MIN_DURATION_MS);
        startupHandler.postDelayed(forceDismissIntroRunnable, INTRO_MAX_DURATION_MS);
        startNativeIntroMusic();

        // With no video view the minimum wait is skipped, so the intro ends as soon as the web app
        // is ready and the update check passes.
        if (nativeIntroVideo == null) {
            nativeIntroMinimumElapsed = true;
            maybeDismissNativeIntro();
        }
    }

    private void maybeDismissNativeIntro() {
        // Returns early until all gates are open; each gate-setting path calls back here, so the
        // last condition to arrive triggers dismissal.
        if (!nativeIntroMinimumElapsed || !nativeWebAppReady) return;
        if (!updateCheckCompleted || updateRequired) return;
        dismissNativeIntro();
    }

    private void checkForRequiredUpdate() {
        // Read on the UI thread before the network thread starts; the thread only captures the
        // final value.
        final long installedVersionCode = getInstalledVersionCode();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // HTTP runs on a plain background thread with 5 s connect and read timeouts so a
                // slow server cannot stall the UI.
                URL metadataUrl = new URL(System.getProperty("explained.updateMetadataUrl", UPDATE_METADATA_URL));
                connection = (HttpURLConnection) metadataUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                // A non-2xx response counts as "no update needed", so a broken endpoint never
                // blocks the app.
                if (responseCode < 200 || responseCode >= 300) {
                    finishUpdateCheck(false, 0, "", "", "");
                    return;
                }

                BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                input.close();

                JSONObject metadata = new JSONObject(output.toString());
                // A missing versionCode defaults to the installed one, so it never triggers an
                // update. Example: remote 12, installed 11 and a non-empty apkUrl give needsUpdate
                // true; remote 12 with an empty apkUrl gives false.
                int remoteVersionCode = metadata.optInt("versionCode", (int) installedVersionCode);
                String remoteVersionName = metadata.optString("versionName", "").trim();
                String apkUrl = metadata.optString("apkUrl", "").trim();
                String message = metadata.optString("message", "").trim();
                boolean needsUpdate = remoteVersionCode > installedVersionCode && !apkUrl.isEmpty();
                finishUpdateCheck(needsUpdate, remoteVersionCode, remoteVersionName, apkUrl, message);
            } catch (Exception ignored) {
                finishUpdateCheck(false, 0, "", "", "");
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    private long getInstalledVersionCode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+ uses the PackageInfoFlags overload, API 28+ uses getLongVersionCode, and
                // older versions use the int versionCode field.
                return getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0)).getLongVersionCode();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            }
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            // On lookup failure the installed code is taken as 1, so any remote code above 1 with
            // an APK URL will require an update.
            return 1L;
        }
    }

    private String getInstalledVersionName() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName);
            }
            return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception ignored) {
            // The badge then reads "v?".
            return "?";
        }
    }

    private void finishUpdateCheck(boolean needsUpdate, int remoteVersionCode, String remoteVersionName, String apkUrl, String message) {
        // Called from the network thread, so all shared state is written on the UI thread to stay
        // consistent with the gate checks.
        runOnUiThread(() -> {
            updateCheckCompleted = true;
            updateRequired = needsUpdate;
            pendingUpdateVersionCode = remoteVersionCode;
            pendingUpdateVersionName = remoteVersionName == null ? "" : remoteVersionName;
            pendingUpdateApkUrl = apkUrl == null ? "" : apkUrl;
            pendingUpdateMessage = message == null ? "" : message;
            // When an update is required the intro is never dismissed; the dialog appears on top
            // of the overlay.
            if (needsUpdate) {
                showRequiredUpdateDialog();
            } else {
                maybeDismissNativeIntro();
            }
        });
    }

    private void showRequiredUpdateDialog() {
        // Guards against showing the dialog twice or on a finishing activity.
        if (isFinishing() || updateDialogVisible) return;
        updateDialogVisible = true;
        String message = pendingUpdateMessage.isEmpty()
                ? "E' disponibile una versione piu' recente dell'app. Devi aggiornare per continuare."
                : pendingUpdateMessage;
        new AlertDialog.Builder(this)
                .setTitle("Aggiornamento richiesto")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Aggiorna ora", (dialog, which) -> {
                    updateDialogVisible = false;
                    startRequiredUpdateDownload();
                })
                .setNegativeButton("Chiudi", (dialog, which) -> {
                    updateDialogVisible = false;
                    finishAffinity();
                })
                .show();
    }

    private void startRequiredUpdateDownload() {
        // Without a URL there is nothing to install, so the app closes rather than continue on an
        // outdated version.
        if (pendingUpdateApkUrl.isEmpty()) {
            finishAffinity();
            return;
        }
        try {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // If DownloadManager is unavailable, the APK URL is handed to whatever app can view
            // it.
            if (downloadManager == null) {
                openUpdateUrlInBrowser();
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pendingUpdateApkUrl));
            request.setTitle("Aggiornamento Explained")
                    .setDescription("Download della nuova versione in corso...")
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, UPDATE_APK_FILE_NAME);
            // The id returned by enqueue is the key the poll and the completion broadcast match
            // against.
            activeUpdateDownloadId = downloadManager.enqueue(request);
            showUpdateStatus("Download aggiornamento in corso...", true, 0);
            // Removing any queued poll first keeps only one polling chain running.
            startupHandler.removeCallbacks(updateProgressRunnable);
            startupHandler.post(updateProgressRunnable);
        } catch (Exception ignored) {
            // If enqueue throws (for example, an unparsable URL), the status panel explains the
            // fallback before the browser opens.
            showUpdateStatus("Non sono riuscito a scaricare l'aggiornamento qui. Apro il link diretto...", true, 0);
            openUpdateUrlInBrowser();
        }
    }

    private void pollUpdateDownloadProgress() {
        // Polling stops silently when no download is active.
        if (activeUpdateDownloadId <= 0) return;
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) return;

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(activeUpdateDownloadId);
        // try-with-resources closes the cursor after each poll.
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                int downloadedIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int totalIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                int status = cursor.getInt(statusIndex);
                long downloaded = cursor.getLong(downloadedIndex);
                long total = cursor.getLong(totalIndex);

                // A failed download ends polling, clears the active id so the broadcast is
                // ignored, and falls back to the browser.
                if (status == DownloadManager.STATUS_FAILED) {
                    startupHandler.removeCallbacks(updateProgressRunnable);
                    activeUpdateDownloadId = -1L;
                    showUpdateStatus("Download non riuscito. Apro il link diretto all'APK...", true, 0);
                    openUpdateUrlInBrowser();
                    return;
                }

                // On success polling stops by returning before the re-post at the end of the
                // method.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    showUpdateStatus("Download completato. Installa manualmente l'APK per aggiornare il gioco.", false, 100);
                    return;
                }

                // DownloadManager reports total -1 until the size is known. Example: 5,242,880 of
                // 10,485,760 bytes gives round(50.0) = 50%, clamped to 0..100.
                if (total > 0) {
                    int percent = Math.round((downloaded * 100f) / total);
                    showUpdateStatus("Download aggiornamento in corso...", false, Math.max(0, Math.min(100, percent)));
                } else {
                    showUpdateStatus("Download aggiornamento in corso...", true, 0);
                }
            } else {
                // An empty result, such as a not-yet-visible row, is retried after the same
                // interval.
                startupHandler.postDelayed(updateProgressRunnable, UPDATE_PROGRESS_POLL_MS);
                return;
            }
        } catch (Exception ignored) {
            startupHandler.postDelayed(updateProgressRunnable, UPDATE_PROGRESS_POLL_MS);
            return;
        }

        // Pending or running downloads reschedule the next poll.
        startupHandler.postDelayed(updateProgressRunnable, UPDATE_PROGRESS_POLL_MS);
    }

    private void showUpdateStatus(String message, boolean indeterminate, int progressPercent) {
        // Does nothing when the overlay had no status panel views.
        if (updateStatusPanel == null || updateStatusText == null || updateProgressBar == null || updateProgressText == null) {
            return;
        }
        updateStatusPanel.setVisibility(View.VISIBLE);
        updateStatusText.setText(message == null ? "" : message);
        updateProgressBar.setIndeterminate(indeterminate);
        if (!indeterminate) {
            // The bar value is clamped to 0..100; indeterminate mode shows "..." instead of a
            // percentage.
            updateProgressBar.setProgress(Math.max(0, Math.min(100, progressPercent)));
            updateProgressText.setText(progressPercent + "%");
        } else {
            updateProgressText.setText("...");
        }
    }

    private void openUpdateUrlInBrowser() {
        // With no URL to open, the app closes, as in the download path.
        if (pendingUpdateApkUrl.isEmpty()) {
            finishAffinity();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUpdateApkUrl));
        // NEW_TASK lets the viewer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void registerUpdateDownloadReceiver() {
        // Registering twice is prevented by the non-null check.
        if (updateDownloadReceiver != null) return;
        updateDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Broadcasts for other downloads, or arriving after the active id was cleared, are
                // ignored.
                if (completedId <= 0 || completedId != activeUpdateDownloadId) return;
                handleCompletedUpdateDownload(completedId);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // On API 33+ the receiver is registered with RECEIVER_NOT_EXPORTED; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateDownloadReceiver, filter);
        }
    }

    private void unregisterUpdateDownloadReceiver() {
        if (updateDownloadReceiver == null) return;
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; that is swallowed and the field is still cleared.
            unregisterReceiver(updateDownloadReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        updateDownloadReceiver = null;
    }

    private void handleCompletedUpdateDownload(long completedId) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null || completedId <= 0) {
            openUpdateUrlInBrowser();
            return;
        }
        // The broadcast takes over from polling, so the poll chain is cancelled before the final
        // status is read.
        startupHandler.removeCallbacks(updateProgressRunnable);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(completedId);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // The completion broadcast also fires for failed downloads, so the status column
                // decides between the success message and the browser fallback.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    showUpdateStatus("Download completato. Installa manualmente l'APK per aggiornare il gioco.", false, 100);
                } else {
                    showUpdateStatus("Download completato con errore. Apro il link diretto all'APK...", true, 0);
                    openUpdateUrlInBrowser();
                }
            } else {
                openUpdateUrlInBrowser();
            }
        } catch (Exception ignored) {
            openUpdateUrlInBrowser();
        }
    }

    private void dismissNativeIntro() {
        // Idempotent: the first call sets the flag, and later calls from timers or gate checks
        // return here.
        if (nativeIntroDismissed || nativeIntroOverlay == null) return;
        nativeIntroDismissed = true;
        // Remaining timers are cancelled and media released at once; only the visual fade is
        // deferred.
        startupHandler.removeCallbacks(forceDismissIntroRunnable);
        startupHandler.removeCallbacks(markIntroMinimumRunnable);
        releaseNativeIntroVideo();
        releaseNativeIntroMusic();
        nativeIntroOverlay.animate()
                .alpha(0f)
                .setDuration(INTRO_FADE_OUT_MS)
                .withEndAction(() -> {
                    FrameLayout root = findViewById(android.R.id.content);
                    // The parent check avoids removing a view that was already detached from the
                    // content root.
                    if (root != null && nativeIntroOverlay.getParent() == root) {
                        root.removeView(nativeIntroOverlay);
                    }
                    nativeIntroOverlay = null;
                    nativeIntroVideo = null;
                })
                .start();
    }

    private void startNativeIntroMusic() {
        releaseNativeIntroMusic();
        // MediaPlayer.create returns null when the resource cannot be prepared; the intro then
        // continues silently.
        nativeIntroMusic = MediaPlayer.create(this, R.raw.moonlit_decks);
        if (nativeIntroMusic == null) return;
        nativeIntroMusic.setLooping(false);
        nativeIntroMusic.setVolume(0.7f, 0.7f);
        nativeIntroMusic.start();
    }

    private void releaseNativeIntroMusic() {
        if (nativeIntroMusic == null) return;
        // stop is called only while playing, and release always runs to free the native player.
        if (nativeIntroMusic.isPlaying()) {
            nativeIntroMusic.stop();
        }
        nativeIntroMusic.release();
        nativeIntroMusic = null;
    }

    private void prepareNativeIntroVideo(SurfaceTexture surfaceTexture, int width, int height) {
        // A new texture replaces any earlier player, so only one video player exists at a time.
        releaseNativeIntroVideo();
        if (surfaceTexture == null) return;

        nativeIntroVideoSurface = new Surface(surfaceTexture);
        nativeIntroVideoPlayer = new MediaPlayer();
        try {
            // The orientation of the texture's initial size picks between the portrait and
            // landscape clips.
            nativeIntroVideoPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + getIntroVideoResId(width, height)));
            nativeIntroVideoPlayer.setSurface(nativeIntroVideoSurface);
            nativeIntroVideoPlayer.setLooping(true);
            nativeIntroVideoPlayer.setVolume(0f, 0f);
            // Playback starts only after asynchronous preparation, once the real video size is
            // known for cropping.
            nativeIntroVideoPlayer.setOnPreparedListener(player -> {
                applyCenterCrop(videoWidth(player), videoHeight(player), width, height);
                player.start();
            });
            // Later size reports use the view's current dimensions, falling back to the original
            // texture size if the view is gone.
            nativeIntroVideoPlayer.setOnVideoSizeChangedListener((player, videoWidth, videoHeight) -> {
                int viewW = nativeIntroVideo != null ? nativeIntroVideo.getWidth() : width;
                int viewH = nativeIntroVideo != null ? nativeIntroVideo.getHeight() : height;
                applyCenterCrop(videoWidth, videoHeight, viewW, viewH);
            });
            // prepareAsync keeps decoding setup off the UI thread; errors after this point are not
            // caught here.
            nativeIntroVideoPlayer.prepareAsync();
        } catch (Exception ignored) {
            // If setup throws, the video is dropped and the minimum wait is waived, as when no
            // video view exists.
            releaseNativeIntroVideo();
            nativeIntroMinimumElapsed = true;
            maybeDismissNativeIntro();
        }
    }

    private int getIntroVideoResId(int width, int height) {
        // A square texture (width equal to height) counts as landscape.
        boolean portrait = height > width;
        return portrait ? R.raw.intro_vertical : R.raw.intro;
    }

    private int videoWidth(MediaPlayer player) {
        // A zero size reported before the first frame is raised to 1 so the crop math never
        // divides by zero.
        return player != null ? Math.max(1, player.getVideoWidth()) : 1;
    }

    private int videoHeight(MediaPlayer player) {
        return player != null ? Math.max(1, player.getVideoHeight()) : 1;
    }

    private void applyCenterCrop(int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
        // Any zero or negative dimension skips the transform, leaving the default stretch.
        if (nativeIntroVideo == null || videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return;

        // Scale until the video covers the whole view, then center it in the view
        float scale = Math.max(viewWidth / (float) videoWidth, viewHeight / (float) videoHeight);
        float dx = (viewWidth - (videoWidth * scale)) * 0.5f;
        float dy = (viewHeight - (videoHeight * scale)) * 0.5f;

        Matrix matrix = new Matrix();
        // TextureView already stretches the frame to the view, so the matrix scales by the scaled
        // video size relative to the view. Example: 1920x1080 into 1080x1920 gives scale ≈1.778,
        // scaled size ≈3413x1920, matrix scale ≈3.16 by 1, and dx ≈ -1167, dy = 0.
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight);
        matrix.postTranslate(dx, dy);
        nativeIntroVideo.setTransform(matrix);
    }

    private void releaseNativeIntroVideo() {
        if (nativeIntroVideoPlayer == null) return;
        try {
            // isPlaying or stop can throw IllegalStateException on a player in an error state; it
            // is ignored so release still runs.
            if (nativeIntroVideoPlayer.isPlaying()) {
                nativeIntroVideoPlayer.stop();
            }
        } catch (IllegalStateException ignored) {
        }
        nativeIntroVideoPlayer.release();
        nativeIntroVideoPlayer = null;
        // The Surface is created just before the player in prepareNativeIntroVideo, so it is set
        // whenever the player was.
        nativeIntroVideoSurface.release();
        nativeIntroVideoSurface = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        prepareNativeIntroVideo(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Size changes re-crop only when a player exists, using its reported video size.
        if (nativeIntroVideoPlayer != null) {
            applyCenterCrop(videoWidth(nativeIntroVideoPlayer), videoHeight(nativeIntroVideoPlayer), width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseNativeIntroVideo();
        // Returning true lets the TextureView release the SurfaceTexture itself once the player no
        // longer draws to it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
