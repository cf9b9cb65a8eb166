package com.alrilix.explained;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows: mvn -q test -Dtest=Launch
 * It does the device's part: a WebView package, playable media and the intro video's surface.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** What a device has and Robolectric lacks: a WebView package and media that plays. */
    static void giveDeviceParts() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Lets the update check's thread end and hands its answer to the main looper. */
    static void awaitUpdateCheck(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 1000 && !(boolean) ReflectionHelpers.getField(activity, "updateCheckCompleted"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        giveDeviceParts();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextureView video = activity.findViewById(R.id.nativeIntroVideo);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        System.out.println("Badge: " + ((TextView) activity.findViewById(R.id.nativeVersionBadge)).getText());

        awaitUpdateCheck(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        System.out.println("Intro after 10 s: " + (activity.findViewById(R.id.nativeVersionBadge) != null ? "on screen" : "gone"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11200));
        View status = activity.findViewById(R.id.nativeUpdateStatusPanel);
        if (status != null && status.getVisibility() == View.VISIBLE) {
            System.out.println("Status: " + ((TextView) activity.findViewById(R.id.nativeUpdateStatusText)).getText());
        }
        System.out.println("Intro after 21.2 s: " + (activity.findViewById(R.id.nativeVersionBadge) != null ? "on screen" : "gone"));
    }
}
