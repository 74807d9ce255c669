/*
 * Checks VideoActivity's playlist handling under Robolectric. An intent carries the play action as
 * its ordinal and a serializable list of id/uri maps, and completion callbacks fired by hand
 * through ShadowVideoView stand for the end of each video. Play-once mode finishes the activity
 * after the last video, while loop mode wraps back to the first.
 */
package com.valderex.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Two videos, "first" and "second", with file paths as URIs, so the tests can tell by URI
     * which one is loaded.
     */
    private VideoActivity play(VideoActivity.PlayAction action) {
        List<HashMap<String, String>> videos = new ArrayList<>();
        for (String id : new String[] { "first", "second" }) {
            HashMap<String, String> video = new HashMap<>();
            video.put("id", id);
            video.put("uri", "/videos/" + id + ".mp4");
            videos.add(video);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(VideoActivity.PLAY_ACTION, action.ordinal())
                .putExtra(VideoActivity.VIDEO_LIST, (Serializable) videos);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    private ShadowVideoView video(VideoActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.video_view));
    }

    @Test
    public void playingOncePlaysEachVideoThenFinishes() {
        VideoActivity activity = play(VideoActivity.PlayAction.PLAY_ACTION_ONCE);
        ShadowVideoView video = video(activity);
        assertEquals("/videos/first.mp4", video.getVideoURIString());
        // The first video is set and started as soon as the activity is set up.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Calling the completion listener by hand ends the current video; its player argument is
        // passed as null.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("/videos/second.mp4", video.getVideoURIString());
        // Still running after the first video, with one left.
        assertFalse(activity.isFinishing());
        video.getOnCompletionListener().onCompletion(null);
        // Finishing only after the second completion shows every video played once.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loopingStartsAgainAfterTheLastVideo() {
        VideoActivity activity = play(VideoActivity.PlayAction.PLAY_ACTION_LOOP);
        ShadowVideoView video = video(activity);
        video.getOnCompletionListener().onCompletion(null);
        video.getOnCompletionListener().onCompletion(null);
        // Two completions run past the last video and back to the first, without finishing.
        assertEquals("/videos/first.mp4", video.getVideoURIString());
        assertFalse(activity.isFinishing());
    }
}
