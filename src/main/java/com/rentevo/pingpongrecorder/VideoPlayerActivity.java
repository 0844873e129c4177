/*
 * Plays a video named by the intent's "url" extra, either a local file or a remote address, full
 * screen through MediaPlayer onto a TextureView. Playback waits until the texture surface exists;
 * startPlayback then builds a fresh player, prepares it asynchronously and starts it once
 * prepared. A 500 ms loop on the main handler, live between onResume and onPause, moves the seek
 * bar and time label. On failure, retry, download-then-play and browser buttons appear; download
 * copies the file into the cache directory off the UI thread and replays it as a local file.
 */
package com.rentevo.pingpongrecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class VideoPlayerActivity extends Activity {
    /**
     * currentUrl and isLocalFile are what retry and the surface callback replay; a finished
     * download swaps them to the cached file path. surfaceReady gates startPlayback, which can
     * only attach a Surface once the TextureView has a SurfaceTexture.
     */
    private TextureView textureView; private MediaPlayer mediaPlayer; private Button retryBtn, downloadPlayBtn, browserBtn, playPauseBtn; private SeekBar seekBar; private TextView statusView, timeView; private String currentUrl, currentTitle; private boolean isLocalFile = false, surfaceReady = false;
    /**
     * Bound to the main looper so progressRunnable touches views on the UI thread.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private boolean userSeeking = false;
    /**
     * Set only in the prepared callback and cleared by releasePlayer; guards getDuration, seekTo,
     * pause and stop, which MediaPlayer accepts only after preparation.
     */
    private boolean playerPrepared = false;
    /**
     * 0 means unknown, in which case readers fall back to asking mediaPlayer.getDuration()
     * directly.
     */
    private int videoDurationMs = 0;
    private Surface surface;
    /**
     * Reschedules itself after every run, so once onResume posts it, it keeps ticking until
     * onPause or onDestroy removes it.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
            progressHandler.postDelayed(this, 500);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 先横屏全屏
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 800ms后改为根据物理旋转自动适应（可竖屏可横屏）
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }, 800);
        // Window features must be requested before setContentView, which runs further down.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (title == null || title.length() == 0) title = "精彩集锦播放";
        currentUrl = url; currentTitle = title;
        // Decided once here; only a successful download changes it later.
        isLocalFile = isLocalVideoPath(url);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK); root.setPadding(8,8,8,8);
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = new TextView(this); tv.setText(title); tv.setTextColor(Color.WHITE); tv.setTextSize(18);
        Button back = new Button(this); back.setText("返回"); downloadPlayBtn = new Button(this); downloadPlayBtn.setText("下载后播放"); downloadPlayBtn.setVisibility(View.GONE);
        browserBtn = new Button(this); browserBtn.setText("浏览器打开"); browserBtn.setVisibility(View.GONE); top.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); top.addView(downloadPlayBtn); top.addView(browserBtn); top.addView(back); root.addView(top);
        statusView = new TextView(this); statusView.setText("正在加载视频……"); statusView.setTextColor(Color.LTGRAY); statusView.setTextSize(14); root.addView(statusView);
        retryBtn = new Button(this); retryBtn.setText("重新播放"); retryBtn.setVisibility(View.GONE); root.addView(retryBtn);
        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // startPlayback returns early while the surface is missing, so this callback is where
            // the first playback really begins; the null check stops it from replacing a player
            // started by retry or download.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { surfaceReady = true; if (currentUrl != null && mediaPlayer == null) startPlayback(currentUrl, isLocalFile); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
            // The player's Surface wraps this texture, so the player is released before returning
            // true, which lets TextureView free the texture.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { surfaceReady = false; releasePlayer(); return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
        });
        // Zero height with weight 1 makes the video take all vertical space left after the top
        // bar, status line and controls.
        root.addView(textureView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        playPauseBtn = new Button(this);
        playPauseBtn.setText("暂停");
        timeView = new TextView(this);
        timeView.setText("00:00 / 00:00");
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(14);
        seekBar = new SeekBar(this);
        // Progress is in thousandths of the duration: with a 120000 ms video, progress 250 maps to
        // 30000 ms.
        seekBar.setMax(1000);
        controls.addView(playPauseBtn);
        controls.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        controls.addView(timeView);
        root.addView(controls);
        setContentView(root);

        playPauseBtn.setOnClickListener(v -> togglePlayPause());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label here; the refresh loop's setProgress calls arrive
                // with fromUser false and are ignored.
                if (!fromUser || mediaPlayer == null || !playerPrepared) return;
                int duration = videoDurationMs > 0 ? videoDurationMs : mediaPlayer.getDuration();
                if (duration > 0) updateTimeText((int) (duration * (progress / 1000f)), duration);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { userSeeking = true; }
            // The seek is issued once on release rather than on every change, and userSeeking
            // stays true until then so the refresh loop does not overwrite the thumb.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null && playerPrepared) {
                    int duration = videoDurationMs > 0 ? videoDurationMs : mediaPlayer.getDuration();
                    if (duration > 0) mediaPlayer.seekTo((int) (duration * (seekBar.getProgress() / 1000f)));
                }
                userSeeking = false;
            }
        });

        back.setOnClickListener(v -> { releasePlayer(); finish(); });
        // Opens the unencoded url from the intent, not currentUrl, so it still points at the
        // remote address after a download.
        browserBtn.setOnClickListener(v -> { try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); startActivity(i); } catch (Exception e) { statusView.setText("无法打开浏览器: " + e.getMessage()); } });
        downloadPlayBtn.setOnClickListener(v -> downloadAndPlay(url));
        // Uses currentUrl and isLocalFile, so after a download retry replays the cached file.
        retryBtn.setOnClickListener(v -> { releasePlayer(); startPlayback(currentUrl, isLocalFile); });
    }

    private void startPlayback(String url, boolean local) {
        if (url == null || url.length() == 0) { statusView.setText("视频地址无效"); showFallbackButtons(); return; }
        // Nothing is created yet, so the surface callback's mediaPlayer == null check will start
        // playback when the texture arrives.
        if (!surfaceReady) { statusView.setText("等待视图初始化..."); return; }
        statusView.setText(local ? "播放本地视频..." : "正在缓冲视频...");
        hideFallbackButtons();
        // Any previous player is released and state reset first; each attempt wraps the texture in
        // a new Surface, kept in the surface field so releasePlayer can free it.
        try { releasePlayer(); playerPrepared = false; videoDurationMs = 0; mediaPlayer = new MediaPlayer(); mediaPlayer.setSurface(surface = new Surface(textureView.getSurfaceTexture()));
            String finalUrl = local ? url : encodeChineseUrl(url);
            if (local) { mediaPlayer.setDataSource(finalUrl.replace("file://", "")); } else { mediaPlayer.setDataSource(this, Uri.parse(finalUrl)); }
            // The duration is cached here, playback starts, and one progress update runs at once
            // instead of waiting for the next 500 ms tick.
            mediaPlayer.setOnPreparedListener(mp -> {
                playerPrepared = true;
                try { videoDurationMs = Math.max(0, mp.getDuration()); } catch (Exception e) { videoDurationMs = 0; }
                statusView.setText("播放中，可拖动进度条快进/回看");
                hideFallbackButtons();
                if (playPauseBtn != null) playPauseBtn.setText("暂停");
                mp.start();
                updateProgressBar();
            });
            // Returning true marks the error handled, so MediaPlayer does not go on to call the
            // completion listener; the fallback buttons appear and the player is torn down.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> { String msg = "播放失败"; if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) msg = "播放失败 (未知错误)"; else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) msg = "播放失败 (服务器断开)"; else msg = "播放失败 (错误码: " + what + ")"; if (extra != 0) msg += "，详情码: " + extra; statusView.setText(msg); showFallbackButtons(); releasePlayer(); return true; });
            // Returning false reports the info as not consumed; only buffering start and end
            // change the status text.
            mediaPlayer.setOnInfoListener((mp, what, extra) -> { if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) statusView.setText("正在缓冲..."); else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) statusView.setText("缓冲完成，播放中"); return false; });
            mediaPlayer.setOnCompletionListener(mp -> { if (playPauseBtn != null) playPauseBtn.setText("播放"); updateProgressBar(); });
            // Returns at once; the outcome arrives through the prepared or error listener on the
            // main thread.
            mediaPlayer.prepareAsync();
        } catch (Exception e) { statusView.setText("打开失败: " + e.getMessage()); showFallbackButtons(); releasePlayer(); }
    }

    /**
     * Network I/O runs on a new thread, and every view update is posted back with runOnUiThread.
     */
    private void downloadAndPlay(final String url) {
        statusView.setText("正在下载视频..."); hideFallbackButtons();
        new Thread(() -> {
            try {
                String encoded = encodeChineseUrl(url); String fn = "video_cache_" + System.currentTimeMillis() + ".mp4"; final File f = new File(getCacheDir(), fn);
                // 15 s to connect and 60 s between reads before the read throws and the partial
                // file is deleted.
                HttpURLConnection c = (HttpURLConnection) new URL(encoded).openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(60000); c.setRequestProperty("Accept", "video/mp4,*/*");
                // The whole response is written to a new timestamped file in the cache dir, so
                // each download creates a separate file.
                // The streams and connection are closed whether or not the read finishes, and a
                // partly written file is deleted.
                int tot = 0; try (InputStream is = new BufferedInputStream(c.getInputStream()); FileOutputStream fos = new FileOutputStream(f)) { byte[] buf = new byte[65536]; int n;
                while ((n = is.read(buf)) >= 0) { fos.write(buf, 0, n); tot += n; } } catch (Exception e) { f.delete(); throw e; } finally { c.disconnect(); }
                final int bytes = tot; runOnUiThread(() -> {
                    // Anything above 100 bytes counts as a success; the size shown uses integer
                    // division, so 5500000 bytes reads as 5MB and under 1 MiB reads as 0MB.
                    if (bytes > 100) { statusView.setText("下载完成 (" + bytes / 1024 / 1024 + "MB)，播放本地文件"); currentUrl = f.getAbsolutePath(); isLocalFile = true; if (surfaceReady) startPlayback(currentUrl, true); else statusView.setText("等待视图就绪..."); }
                    else { statusView.setText("下载失败: 文件为空"); showFallbackButtons(); }
                });
            } catch (final Exception e) { runOnUiThread(() -> { statusView.setText("下载失败: " + e.getMessage()); showFallbackButtons(); }); }
        }).start();
    }

    private void showFallbackButtons() { retryBtn.setVisibility(View.VISIBLE); downloadPlayBtn.setVisibility(View.VISIBLE); browserBtn.setVisibility(View.VISIBLE); }
    private void hideFallbackButtons() { retryBtn.setVisibility(View.GONE); downloadPlayBtn.setVisibility(View.GONE); browserBtn.setVisibility(View.GONE); }
    private boolean isLocalVideoPath(String p) { if (p == null) return false; if (p.startsWith("/")) return true; if (p.startsWith("file://")) return true; return new File(p).exists(); }
    private String encodeChineseUrl(String u) { if (u == null) return ""; try { int s = u.indexOf("://"); if (s > 0) { s += 3; int q = u.indexOf('/', s); if (q > 0) { String base = u.substring(0, q), path = u.substring(q); StringBuilder b = new StringBuilder(); for (int i = 0; i < path.length(); i++) { char c = path.charAt(i); if (c == '%' && i + 2 < path.length()) { b.append(c); b.append(path.charAt(++i)); b.append(path.charAt(++i)); } else if (c > 127) { b.append(URLEncoder.encode(String.valueOf(c), "UTF-8")); } else { b.append(c); } } u = base + b.toString(); } } return u; } catch (Exception e) { return u.replace(" ", "%20"); } }

    /**
     * Does nothing but report while preparation is pending; otherwise flips play and pause and
     * refreshes the bar immediately.
     */
    private void togglePlayPause() {
        try {
            if (mediaPlayer == null || !playerPrepared) {
                statusView.setText("视频还在准备中，请稍等...");
                return;
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (playPauseBtn != null) playPauseBtn.setText("播放");
                statusView.setText("已暂停，可拖动进度条");
            } else {
                mediaPlayer.start();
                if (playPauseBtn != null) playPauseBtn.setText("暂停");
                statusView.setText("播放中，可拖动进度条快进/回看");
            }
            updateProgressBar();
        } catch (Exception ignored) {}
    }

    private void updateProgressBar() {
        try {
            if (mediaPlayer == null || seekBar == null || !playerPrepared) return;
            int duration = videoDurationMs > 0 ? videoDurationMs : mediaPlayer.getDuration();
            int current = mediaPlayer.getCurrentPosition();
            if (duration <= 0) return;
            // While the user is dragging, neither the bar nor the time label is overwritten, so the
            // thumb does not jump back under the finger and the label keeps the thumb's time.
            if (!userSeeking) {
                // Multiplies in long so long positions cannot overflow int: 30000 ms of 120000 ms
                // gives 250, then clamped to 0..1000.
                int progress = (int) ((current * 1000L) / duration);
                seekBar.setProgress(Math.max(0, Math.min(1000, progress)));
                updateTimeText(current, duration);
            }
        } catch (Exception ignored) {}
    }

    private void updateTimeText(int currentMs, int durationMs) {
        if (timeView == null) return;
        timeView.setText(formatMs(currentMs) + " / " + formatMs(durationMs));
    }

    /**
     * Minutes do not roll over into hours, so 3725000 ms shows as "62:05"; negative values show as
     * 00:00.
     */
    private String formatMs(int ms) {
        int sec = Math.max(0, ms / 1000);
        int min = sec / 60;
        int s = sec % 60;
        return String.format(Locale.US, "%02d:%02d", min, s);
    }

    /**
     * stop is attempted only on a prepared player, release always; the fields are cleared even if
     * release throws, so later calls see no player.
     */
    private void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                if (playerPrepared) {
                    try { mediaPlayer.stop(); } catch (Exception ignored) {}
                }
                mediaPlayer.release();
            }
        } catch (Exception ignored) {}
        if (surface != null) surface.release();
        surface = null;
        mediaPlayer = null;
        playerPrepared = false;
        videoDurationMs = 0;
        if (seekBar != null) seekBar.setProgress(0);
    }

    /**
     * Stops the refresh loop before releasing the player so no tick runs against a released
     * player.
     */
    @Override protected void onDestroy() { progressHandler.removeCallbacksAndMessages(null); releasePlayer(); super.onDestroy(); }

    /**
     * The loop runs only while the activity is in the foreground; updateProgressBar returns early
     * until a player is prepared.
     */
    @Override protected void onResume() { super.onResume(); progressHandler.post(progressRunnable); }
    @Override protected void onPause() { progressHandler.removeCallbacks(progressRunnable); super.onPause(); }
}
