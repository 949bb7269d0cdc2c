/*
 * Handles playing as shared state only: play stores the item's id and STATE_PLAYING in the
 * ApplicationContext and replaces the bottom sheet's content with a newly inflated player view
 * whose button flips between playing and paused. hidePlayer and showPlayer only change that view's
 * visibility and do nothing before the first play. The download methods pass the item's media url
 * to the process-wide DownloadTracker, so ExoDownLoadManger.init must have run before any of them.
 */
package com.appyet.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.me.contro.te.video.R;

/**
 * The playing state (appContext.playingFeedItemId / playState), its mini player view, and the enclosures' downloads.
 */
public class PlayerManager {
    /**
     * Values stored in appContext.playState.
     */
    public static final int STATE_NONE = 0, STATE_PAUSED = 2, STATE_PLAYING = 3;

    private final ApplicationContext appContext;
    /**
     * The view inflated by the last play; each play replaces it.
     */
    private View playerView;

    public PlayerManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Makes item the playing one and shows it in the activity's bottom sheet. */
    public void play(FragmentActivity activity, FeedItem item) {
        // Sound output is a device and is not rebuilt here: no ExoPlayer playback, only the state and its view.
        appContext.playingFeedItemId = item.getFeedItemId();
        appContext.playState = STATE_PLAYING;
        ViewGroup frame = activity.findViewById(R.id.bottom_sheet_frame);
        // Clearing the frame first keeps a single player view in the bottom sheet across repeated
        // plays.
        frame.removeAllViews();
        // Inflated with attachToRoot false so the frame's layout parameters apply, then added
        // explicitly.
        playerView = activity.getLayoutInflater().inflate(R.layout.player_view, frame, false);
        frame.addView(playerView);
        frame.setVisibility(View.VISIBLE);
        ((TextView) playerView.findViewById(R.id.player_title)).setText(item.getTitle());
        Button toggle = playerView.findViewById(R.id.player_toggle);
        toggle.setOnClickListener(v -> {
            // Any state other than playing, including STATE_NONE, flips to playing; the label then
            // names the action the next tap takes.
            appContext.playState = appContext.playState == STATE_PLAYING ? STATE_PAUSED : STATE_PLAYING;
            toggle.setText(appContext.playState == STATE_PLAYING ? R.string.player_pause : R.string.player_play);
        });
    }

    public void hidePlayer() {
        // Null until play has run once.
        if (playerView != null)
            playerView.setVisibility(View.GONE);
    }

    public void showPlayer() {
        if (playerView != null)
            playerView.setVisibility(View.VISIBLE);
    }

    public void removeDownload(FeedItem item) {
        tracker().removeDownload(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        tracker().resumeDownload(item.getMediaUrl());
    }

    public void pauseDownload(FeedItem item) {
        tracker().pauseDownload(item.getMediaUrl());
    }

    private static DownloadTracker tracker() {
        // getSingle is null before init, so this needs ExoDownLoadManger to be set up.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }
}
