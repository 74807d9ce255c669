/*
 * Plays a list of downloaded videos one after another in a single VideoView. The list and play
 * action come from the Intent extras set by ProductListActivity. Each completion starts the next
 * entry, wraps to the first in loop mode, or finishes the activity. Each video opens a timed
 * Flurry event that is ended on completion, error or back press.
 */
package com.valderex.care;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoActivity extends AppCompatActivity {

    public static final String PLAY_ACTION = "com.valderex.care.PLAY_ACTION";
    public static final String VIDEO_LIST = "com.valderex.care.VIDEO_LIST";

    public enum PlayAction {
        PLAY_ACTION_ONCE,
        PLAY_ACTION_LOOP
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();
        List<HashMap<String,String>> videos =
                (List<HashMap<String,String>>)intent.getSerializableExtra(VIDEO_LIST);
        // A missing action extra falls back to playing once. The ordinal indexes values(), so it
        // must match the sender's enum order.
        PlayAction action =
                PlayAction.values()[intent.getIntExtra(PLAY_ACTION, PlayAction.PLAY_ACTION_ONCE.ordinal())];

        // Starts at the first entry; the sender only launches this activity with at least one
        // video.
        playVideo(videos, action, 0);
    }

    @Override
    public void onBackPressed() {
        Map<String, String> parms = new HashMap<>();
        parms.put("stop_reason", "User exited");
        // stop flurry tracking
        FlurryAgent.endTimedEvent("User played video", parms);
        super.onBackPressed();
    }

    /**
     * Each call re-points the same VideoView and replaces its controller and listeners, so the
     * chain advances by calling itself from the completion callback.
     */
    private void playVideo(final List<HashMap<String,String>> videos, final PlayAction action, final int index) {

        HashMap<String, String> videoData = videos.get(index);

        // log the play event with flurry
        Map<String, String> parms = new HashMap<>();
        parms.put("product_id", videoData.get("id"));
        // The true flag makes this a timed event, ended by the matching endTimedEvent calls.
        FlurryAgent.logEvent("User played video", parms, true);

        final VideoView videoView = (VideoView)findViewById(R.id.video_view);
        Uri uri = Uri.parse(videoData.get("uri"));
        videoView.setVideoURI(uri);
        MediaController mc = new MediaController(this);
        videoView.setMediaController(mc);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer media) {

                // stop flurry tracking
                Map<String, String> params = new HashMap<>();
                params.put("stop_reason", "Video ended");
                FlurryAgent.endTimedEvent("User played video", params);

                // play the next video
                if (index < videos.size() - 1) {
                    // More entries remain, so the next one plays. After the last one, loop mode
                    // restarts at index 0 and once mode closes the activity.
                    playVideo(videos, action, index + 1);
                }
                // go back to the beginning and repeat
                else if (action == PlayAction.PLAY_ACTION_LOOP) {
                    playVideo(videos, action, 0);
                }
                else {
                    finish();
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                // stop flurry tracking
                Map<String, String> parms = new HashMap<>();
                parms.put("stop_reason", "Video error");
                FlurryAgent.endTimedEvent("User played video", parms);

                // close the player
                finish();
                // Returning true marks the error as handled, so the completion listener does not
                // also run.
                return true;
            }
        });

        videoView.start();
    }
}
