/*
 * Plays a video, muted and looping by default, on a TextureView, with a poster image and a loading
 * label shown until the first frame renders. Three flags gate playback: active, set by bind,
 * start, pause and release; playbackAllowed, from bind; and surfaceReady, from the texture
 * callbacks. bind, start and onSurfaceTextureAvailable can each call preparePlayer, which rechecks
 * all three, so whichever condition is met last starts the player. Each player's listeners compare
 * against the mediaPlayer field and ignore a replaced player. After an error the player is dropped
 * and up to two delayed retries are posted on the handler, which pause, release and surface
 * teardown clear.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.model.DecorationData;
import com.google.gson.JsonObject;

final class JhpVideoComponentView extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * retryCount is reset only in bind, so after two failed retries the video stays stopped until
     * the next bind.
     */
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * Main looper, so retries run on the thread that touches the views and player fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout mediaLayer;
    private final TextureView textureView;
    private final ImageView posterView;
    private final TextView loadingView;
    private final RequestManager glide;
    /**
     * Wraps the texture's SurfaceTexture; created when the texture becomes available and released
     * when it is destroyed.
     */
    private Surface outputSurface;
    private MediaPlayer mediaPlayer;
    private String sourceUrl = "";
    private String posterUrl = "";
    private boolean surfaceReady;
    private boolean playbackAllowed = true;
    private boolean muted = true;
    private boolean loop = true;
    /**
     * True only from onPrepared until releasePlayer; start and pause check it because MediaPlayer
     * rejects those calls before preparation.
     */
    private boolean prepared;
    private boolean active = true;
    private int retryCount;

    JhpVideoComponentView(@NonNull Context context) {
        super(context);
        glide = Glide.with(context);
        mediaLayer = new FrameLayout(context);
        addView(mediaLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textureView = new TextureView(context);
        textureView.setOpaque(false);
        // Kept invisible until the first frame renders so the poster shows through; releasePlayer
        // hides it again.
        textureView.setAlpha(0f);
        textureView.setSurfaceTextureListener(this);

        posterView = new ImageView(context);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        loadingView = new TextView(context);
        loadingView.setBackgroundColor(Color.TRANSPARENT);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setText(R.string.jhp_video_loading);
        loadingView.setTextColor(Color.WHITE);
        loadingView.setShadowLayer(2f, 0f, 1f, Color.BLACK);
        loadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);

        // Stacking order: video at the bottom, poster above it, loading label on top.
        mediaLayer.addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mediaLayer.addView(posterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mediaLayer.addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void bind(@NonNull DecorationData.Component component, boolean allow) {
        String url = videoUrl(component);
        String poster = DecorationData.string(component.content,
                "posterUrl", "imageUrl", "picUrl");
        playbackAllowed = allow;
        muted = DecorationData.bool(component.content, "muted", true);
        loop = DecorationData.bool(component.content, "loop", true);
        // An allowed bind can start playback right away without waiting for start.
        active = allow;
        retryCount = 0;
        int border = JhpDecorationStyle.borderWidth(component.style, false);
        // The media layer is inset by border plus per-side margin, e.g. border 2 and left margin
        // 10 give 12.
        int left = border
                + JhpDecorationStyle.margin(component.style, "left");
        int top = border
                + JhpDecorationStyle.margin(component.style, "top");
        int right = border
                + JhpDecorationStyle.margin(component.style, "right");
        int bottom = border
                + JhpDecorationStyle.margin(component.style, "bottom");
        applyMargins(mediaLayer, left, top, right, bottom);
        // A style object holding only the border radius, clamped at zero, is applied to the media
        // layer.
        JsonObject clipStyle = new JsonObject();
        clipStyle.addProperty("border-radius",
                Math.max(0f, DecorationData.number(component.style, "border-radius", 0f)));
        JhpDecorationStyle.applyWhole(mediaLayer, clipStyle);
        // Reloads the poster only when its URL changes, so rebinding the same poster does not
        // restart its load.
        if (!poster.equals(posterUrl)) {
            posterUrl = poster;
            glide.load(poster).dontAnimate().into(posterView);
        }
        // The poster shows on every bind until the first rendered frame hides it.
        posterView.setVisibility(VISIBLE);
        // loadingView 只在有 URL 且允许播放时显示
        loadingView.setVisibility(allow && !TextUtils.isEmpty(url) ? VISIBLE : GONE);
        // A new source or a disallowed bind drops the old player, so the old video stops even if
        // no new preparation starts now.
        if (!url.equals(sourceUrl) || !allow) {
            sourceUrl = url;
            releasePlayer();
        }
        // 允许播放且 surface 就绪时直接准备播放
        // 否则由 start() 或 surface 就绪回调触发
        if (active && allow && surfaceReady && !TextUtils.isEmpty(sourceUrl)) {
            preparePlayer();
        }
    }

    void start() {
        // A disallowed view ignores start and leaves active false.
        if (!playbackAllowed) return;
        active = true;
        // Resumes an already prepared player; if that call is rejected, nothing else is tried.
        if (prepared && mediaPlayer != null) {
            try {
                mediaPlayer.start();
            } catch (IllegalStateException ignored) {
            }
            return;
        }
        // A player still preparing is left alone; onPrepared starts it because active is now true.
        if (surfaceReady && mediaPlayer == null && !TextUtils.isEmpty(sourceUrl)) {
            preparePlayer();
        }
    }

    void pause() {
        // 先置停止标志，阻止 onError 重试 Handler 在 pause 后再次启动播放
        active = false;
        // Drops pending retries so none restarts playback after pausing; retryCount is not reset.
        handler.removeCallbacksAndMessages(null);
        // A player still preparing is not paused here; onPrepared sees active false and does not
        // start it.
        if (mediaPlayer != null && prepared) {
            try {
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    void release() {
        active = false;
        // Clearing both URLs makes the next bind treat poster and source as new and reload them.
        posterUrl = "";
        sourceUrl = "";
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        glide.clear(posterView);
        loadingView.setVisibility(GONE);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        outputSurface = new Surface(surface);
        surfaceReady = true;
        // 只有 active 且允许播放时才准备播放
        if (active && playbackAllowed && !TextUtils.isEmpty(sourceUrl)) {
            preparePlayer();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        surfaceReady = false;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }

    private void preparePlayer() {
        if (!active || !playbackAllowed || !surfaceReady || outputSurface == null
                || TextUtils.isEmpty(sourceUrl)) return;
        // Drops any previous player so only one player and one set of listeners exist.
        releasePlayer();
        loadingView.setVisibility(VISIBLE);
        try {
            MediaPlayer player = new MediaPlayer();
            // Assigned before listeners are attached so their identity checks match this player.
            mediaPlayer = player;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setSurface(outputSurface);
            player.setLooping(loop);
            player.setDataSource(getContext(), Uri.parse(sourceUrl));
            player.setOnPreparedListener(mp -> {
                if (mp != mediaPlayer) return;
                prepared = true;
                mp.setLooping(loop);
                // Volume 0 on both channels when muted, full otherwise.
                mp.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
                // 只有 active 才自动播放
                if (active) mp.start();
            });
            player.setOnInfoListener((mp, what, extra) -> {
                // The first rendered frame reveals the video and hides poster and loading label.
                if (mp == mediaPlayer && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    textureView.setAlpha(1f);
                    posterView.setVisibility(GONE);
                    loadingView.setVisibility(GONE);
                }
                return false;
            });
            player.setOnErrorListener((mp, what, extra) -> {
                // Returning true marks the error handled so MediaPlayer does not go on to report
                // completion.
                if (mp != mediaPlayer) return true;
                XLog.e("叫号屏装修视频播放失败 url=" + sourceUrl + ", what=" + what
                        + ", extra=" + extra);
                posterView.setVisibility(VISIBLE);
                loadingView.setVisibility(VISIBLE);
                releasePlayer();
                // 只在 active 且 surface 就绪时才重试
                if (active && surfaceReady && retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    // Back-off: first retry after 1500 ms, second after 3000 ms; preparePlayer
                    // rechecks all gates when it runs.
                    handler.postDelayed(this::preparePlayer, retryCount * 1_500L);
                }
                return true;
            });
            player.prepareAsync();
        } catch (Exception ex) {
            XLog.e("叫号屏装修视频初始化失败 url=" + sourceUrl, ex);
            releasePlayer();
            posterView.setVisibility(VISIBLE);
            loadingView.setVisibility(VISIBLE);
        }
    }

    private void releasePlayer() {
        prepared = false;
        // Hides the video even when no player exists, so stale frames never show over the poster.
        textureView.setAlpha(0f);
        MediaPlayer player = mediaPlayer;
        // Field cleared before release so late callbacks from this player fail the identity
        // checks.
        mediaPlayer = null;
        if (player == null) return;
        // Each call has its own try so one throwing still lets the later listener removals and
        // release run.
        try {
            player.setOnPreparedListener(null);
        } catch (RuntimeException ignored) {
        }
        try {
            player.setOnInfoListener(null);
        } catch (RuntimeException ignored) {
        }
        try {
            player.setOnErrorListener(null);
        } catch (RuntimeException ignored) {
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
        }
    }


    private static String videoUrl(@NonNull DecorationData.Component component) {
        String direct = DecorationData.string(component.content, "videoUrl", "url", "src");
        if (!TextUtils.isEmpty(direct)) return direct;
        // Falls back to the first picture's URL when no content key gives a non-empty string, and
        // to empty when there are no pictures.
        return component.pictures.isEmpty() ? "" : component.pictures.get(0).picUrl;
    }

    private static void applyMargins(@NonNull View view, int left, int top, int right, int bottom) {
        // The cast holds for mediaLayer, which was added to this FrameLayout with FrameLayout
        // params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        params.rightMargin = right;
        params.bottomMargin = bottom;
        view.setLayoutParams(params);
    }
}
