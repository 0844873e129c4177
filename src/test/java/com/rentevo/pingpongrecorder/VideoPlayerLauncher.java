package com.rentevo.pingpongrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host for VideoPlayerActivity under Robolectric: it does the platform's part around the
 * screen and no more. Robolectric's media player shadow stands in for the device's decoder. Left
 * out of the default test run; run it by name:
 * mvn -B -q test -Dtest=VideoPlayerLauncher -Durl=&lt;path or URL&gt; -Dtitle=&lt;title&gt; -Dduration=&lt;ms&gt;
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerLauncher {
    /** The player the screen created last. */
    static MediaPlayer player;

    /** Starts the screen by Intent, as other screens and apps do; the decoder takes any source as a video of durationMs. */
    static ActivityController<VideoPlayerActivity> start(String url, String title, int durationMs) {
        // Reset so tests can assert that no player was created.
        player = null;
        // Every source prepares as a video of durationMs with no preparation delay, so prepare
        // completes on the next looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Tracks the newest player, so after a retry this holds the replacement.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("url", url).putExtra("title", title);
        // setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    /** What the platform does when the TextureView is first drawn. */
    static void surfaceAvailable(Activity a) {
        TextureView view = view(a, TextureView.class);
        // Robolectric does not create the texture or call the listener itself, so both are done
        // here.
        view.setSurfaceTexture(new SurfaceTexture(0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 1280, 720);
    }

    /** The screen's views in layout order. */
    static List<View> views(Activity a) {
        List<View> all = new ArrayList<>();
        collect(a.findViewById(android.R.id.content), all);
        return all;
    }

    /**
     * Depth-first preorder from the content root, root included; this order is the layout order
     * the tests index into.
     */
    private static void collect(View v, List<View> all) {
        all.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
    }

    /** The first view of that type in layout order. */
    static <T> T view(Activity a, Class<T> type) {
        for (View v : views(a)) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    /** The labels that are not buttons, in layout order: title, status line, time label. */
    static List<TextView> labels(Activity a) {
        List<TextView> labels = new ArrayList<>();
        // Button extends TextView, so buttons are excluded explicitly.
        for (View v : views(a)) if (v instanceof TextView && !(v instanceof Button)) labels.add((TextView) v);
        return labels;
    }

    static Button button(Activity a, String text) {
        // Matches the exact current text. Returns null when no button matches, and the play/pause
        // button changes its text.
        for (View v : views(a)) if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        return null;
    }

    static boolean fallbackShown(Activity a) {
        // The retry button's visibility stands for the whole fallback row.
        return button(a, "重新播放").getVisibility() == View.VISIBLE;
    }

    @Test
    public void run() {
        // duration defaults to 60000 ms when the property is unset.
        Activity a = start(System.getProperty("url"), System.getProperty("title"), Integer.getInteger("duration", 60000)).get();
        surfaceAvailable(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        List<TextView> labels = labels(a);
        System.out.println("title: " + labels.get(0).getText());
        System.out.println("status: " + labels.get(1).getText());
        System.out.println("time: " + labels.get(2).getText());
        System.out.println("fallback buttons: " + (fallbackShown(a) ? "shown" : "hidden"));
    }
}
