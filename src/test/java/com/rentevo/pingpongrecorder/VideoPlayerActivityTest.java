/*
 * Runs VideoPlayerActivity under Robolectric through the launcher's helpers. Each test starts the
 * screen by Intent, fakes the TextureView surface becoming available, and idles the main looper so
 * the shadow media player can finish preparing. Tests then read labels by position and buttons by
 * their text. Tests feed info, error and completion events straight into the shadow player and
 * check the status line, the fallback buttons and the player state. The launcher keeps the last
 * created player in a static field, so after a retry the helpers see the new player. One test
 * serves files from a local HttpServer to cover download-then-play.
 */
package com.rentevo.pingpongrecorder;

import static com.rentevo.pingpongrecorder.VideoPlayerLauncher.button;
import static com.rentevo.pingpongrecorder.VideoPlayerLauncher.fallbackShown;
import static com.rentevo.pingpongrecorder.VideoPlayerLauncher.labels;
import static com.rentevo.pingpongrecorder.VideoPlayerLauncher.start;
import static com.rentevo.pingpongrecorder.VideoPlayerLauncher.surfaceAvailable;
import static com.rentevo.pingpongrecorder.VideoPlayerLauncher.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Status text expected once prepare has finished and playback has started; several tests
     * compare against it.
     */
    private static final String PLAYING = "播放中，可拖动进度条快进/回看";

    /**
     * Advances the main looper clock by ms and runs what falls due; idle(0) runs only tasks
     * already due, such as the shadow player's prepared callback.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * Index 1 and 2 follow the launcher's layout order of title, status line, time label.
     */
    private static String status(Activity a) { return labels(a).get(1).getText().toString(); }
    private static String time(Activity a) { return labels(a).get(2).getText().toString(); }
    /**
     * Reads the static field on each call, so after a retry or a new screen it shadows the newest
     * player, not an earlier one.
     */
    private static ShadowMediaPlayer decoder() { return shadowOf(VideoPlayerLauncher.player); }

    /**
     * Returns the controller rather than the activity so tests can drive pause, stop and destroy.
     */
    private static ActivityController<VideoPlayerActivity> playing(String url, int durationMs) {
        ActivityController<VideoPlayerActivity> screen = start(url, "决赛", durationMs);
        surfaceAvailable(screen.get());
        idle(0);
        return screen;
    }

    @Test
    public void opensWithDefaultTitleWaitsForSurfaceAndRejectsEmptyUrl() {
        // With an empty title the default heading shows; no player exists until a surface does,
        // and an empty url then yields the invalid-address status with the fallback buttons
        // instead of a player.
        Activity a = start("", "", 60000).get();
        assertEquals("com.rentevo.pingpongrecorder", a.getPackageName());
        assertEquals("精彩集锦播放", labels(a).get(0).getText().toString());
        assertNull(VideoPlayerLauncher.player);
        assertFalse(fallbackShown(a));
        surfaceAvailable(a);
        assertEquals("视频地址无效", status(a));
        assertTrue(fallbackShown(a));
        assertNull(VideoPlayerLauncher.player);
    }

    @Test
    public void playsLocalFileOnceSurfaceIsAvailable() {
        Activity a = playing("file:///sdcard/match.mp4", 83000).get();
        assertEquals("决赛", labels(a).get(0).getText().toString());
        assertEquals(DataSource.toDataSource("/sdcard/match.mp4"), decoder().getDataSource());
        assertEquals(PLAYING, status(a));
        assertTrue(VideoPlayerLauncher.player.isPlaying());
        assertNotNull(button(a, "暂停"));
    }

    @Test
    public void streamsHttpUrlPercentEncodedAndBuffersUntilPrepared() {
        // The non-ASCII segment must arrive percent-encoded while the existing %20 stays as it is,
        // not encoded twice.
        Activity a = start("http://localhost/视频/a%20b.mp4", "决赛", 60000).get();
        surfaceAvailable(a);
        assertEquals("http://localhost/%E8%A7%86%E9%A2%91/a%20b.mp4", decoder().getSourceUri().toString());
        assertEquals("正在缓冲视频...", status(a));
        idle(0);
        assertEquals(PLAYING, status(a));
    }

    @Test
    public void playPauseWaitsForPrepareThenToggles() {
        Activity a = start("/sdcard/match.mp4", "决赛", 60000).get();
        surfaceAvailable(a);
        // Clicked before idle, so the player is still preparing; the label stays 暂停, as the lookup
        // two steps later shows.
        button(a, "暂停").performClick();
        assertEquals("视频还在准备中，请稍等...", status(a));
        idle(0);
        button(a, "暂停").performClick();
        assertFalse(VideoPlayerLauncher.player.isPlaying());
        assertEquals("已暂停，可拖动进度条", status(a));
        button(a, "播放").performClick();
        assertTrue(VideoPlayerLauncher.player.isPlaying());
        assertEquals(PLAYING, status(a));
        assertNotNull(button(a, "暂停"));
    }

    @Test
    public void seekFollowsDragAndSeeksOnRelease() {
        // Numbers imply a 1000-step bar: progress 250 of 1000 on 120000 ms gives 30000 ms, shown
        // as 00:30 / 02:00.
        Activity a = playing("/sdcard/match.mp4", 120000).get();
        SeekBar bar = view(a, SeekBar.class);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(250);
        listener.onProgressChanged(bar, 250, true);
        // A second of ticks during the drag must neither overwrite the dragged progress nor seek
        // the player, which stays near its start.
        idle(1000);
        assertEquals("00:30 / 02:00", time(a));
        assertEquals(250, bar.getProgress());
        assertTrue(VideoPlayerLauncher.player.getCurrentPosition() < 2000);
        listener.onStopTrackingTouch(bar);
        idle(0);
        assertEquals(30000, VideoPlayerLauncher.player.getCurrentPosition());
    }

    @Test
    public void progressFollowsPlayerWhileResumedOnly() {
        // 3725000 ms is 62:05; 1862500 ms is half of it, so progress is about 500 and the time
        // shows 31:02, with the half second dropped.
        ActivityController<VideoPlayerActivity> screen = playing("/sdcard/match.mp4", 3725000);
        Activity a = screen.get();
        decoder().setCurrentPosition(1862500);
        idle(500);
        SeekBar bar = view(a, SeekBar.class);
        assertEquals(500, bar.getProgress(), 1);
        assertEquals("31:02 / 62:05", time(a));
        // After pause, five seconds of idling leave the label unchanged, so updates run only while
        // resumed.
        screen.pause();
        idle(5000);
        assertEquals("31:02 / 62:05", time(a));
    }

    @Test
    public void showsBufferingAndCompletion() {
        Activity a = playing("/sdcard/match.mp4", 60000).get();
        decoder().invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("正在缓冲...", status(a));
        decoder().invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals("缓冲完成，播放中", status(a));
        decoder().invokeCompletionListener();
        assertNotNull(button(a, "播放"));
    }

    @Test
    public void errorOffersFallbacksAndRetryPlaysAgain() {
        Activity a = playing("http://localhost/v.mp4", 60000).get();
        // Each row holds what, extra and the expected status. 100 and 1 are MediaPlayer's
        // server-died and unknown codes; -38 has no name and is shown as a raw code.
        String[][] errors = {{"100", "-1004", "播放失败 (服务器断开)，详情码: -1004"}, {"1", "0", "播放失败 (未知错误)"}, {"-38", "0", "播放失败 (错误码: -38)"}};
        for (String[] error : errors) {
            // Captured before the error because the retry creates a new player, and decoder()
            // would then return that one.
            ShadowMediaPlayer failed = decoder();
            failed.invokeErrorListener(Integer.parseInt(error[0]), Integer.parseInt(error[1]));
            assertEquals(error[2], status(a));
            assertTrue(fallbackShown(a));
            assertEquals(State.END, failed.getState());
            // No close-guard report may name Surface.release, so the surface used by the failed
            // player must have been released.
            assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> e.getMessage().contains("Surface.release")));
            button(a, "重新播放").performClick();
            assertEquals(failed.getSourceUri(), decoder().getSourceUri());
            idle(0);
            assertEquals(PLAYING, status(a));
            assertFalse(fallbackShown(a));
        }
    }

    @Test
    public void downloadsOverHttpThenPlaysTheFile() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Length 0 means chunked output; writing 4096 bytes and then throwing ends the
            // response mid-stream.
            if (path.equals("/cut.mp4")) { exchange.sendResponseHeaders(200, 0); exchange.getResponseBody().write(new byte[4096]); exchange.getResponseBody().flush(); throw new IOException("connection lost"); }
            // getPath returns the decoded path, so the non-ASCII name matches here. Unknown paths
            // get -1, which becomes a 404 with no body.
            int size = path.equals("/视频.mp4") ? 4096 : path.equals("/empty.mp4") ? 100 : -1;
            exchange.sendResponseHeaders(size < 0 ? 404 : 200, size < 0 ? -1 : size);
            if (size > 0) exchange.getResponseBody().write(new byte[size]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Activity a = download(base + "视频.mp4", "播放中");
            File[] cached = a.getCacheDir().listFiles((dir, name) -> name.startsWith("video_cache_"));
            // Exactly one cache file holding all 4096 bytes proves the whole body was saved before
            // playing.
            assertEquals(1, cached.length);
            assertEquals(4096, cached[0].length());
            assertEquals(DataSource.toDataSource(cached[0].getAbsolutePath()), decoder().getDataSource());
            assertEquals(PLAYING, status(a));
            assertFalse(fallbackShown(a));
            assertTrue(fallbackShown(download(base + "cut.mp4", "下载失败: ")));
            // Still one cached file after the cut download, so a failed download must not leave a
            // partial file behind.
            assertEquals(1, a.getCacheDir().listFiles((dir, name) -> name.startsWith("video_cache_")).length);
            assertTrue(fallbackShown(download(base + "empty.mp4", "下载失败: 文件为空")));
            assertTrue(fallbackShown(download(base + "missing.mp4", "下载失败: ")));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A server-died error brings up the fallback, which must hide as soon as the download starts.
     * The download finishes off the main thread, so the loop sleeps real time for up to about five
     * seconds (500 × 10 ms), idling the looper so posted results land. The assertion message shows
     * the actual status.
     */
    private static Activity download(String url, String expected) throws InterruptedException {
        Activity a = playing(url, 60000).get();
        decoder().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        button(a, "下载后播放").performClick();
        assertFalse(fallbackShown(a));
        for (int i = 0; i < 500 && !status(a).startsWith(expected); i++) { Thread.sleep(10); idle(0); }
        assertTrue(status(a), status(a).startsWith(expected));
        return a;
    }

    @Test
    public void opensUrlInBrowser() {
        Activity a = playing("https://localhost/v.mp4", 60000).get();
        decoder().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        button(a, "浏览器打开").performClick();
        // The browser fallback must send ACTION_VIEW carrying the original URL unchanged.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://localhost/v.mp4", started.getDataString());
    }

    @Test
    public void backSurfaceLossAndDestroyReleaseThePlayer() {
        Activity a = playing("/sdcard/match.mp4", 60000).get();
        // Back must both release the player and finish the activity.
        button(a, "返回").performClick();
        assertEquals(State.END, decoder().getState());
        assertTrue(a.isFinishing());

        a = playing("/sdcard/match.mp4", 60000).get();
        TextureView texture = view(a, TextureView.class);
        // Losing the surface alone releases the player, with no lifecycle change.
        texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture.getSurfaceTexture());
        assertEquals(State.END, decoder().getState());

        // decoder() here shadows the third screen's player, created last.
        playing("/sdcard/match.mp4", 60000).pause().stop().destroy();
        assertEquals(State.END, decoder().getState());
    }
}
