/*
 * Plays one audio clip at a time through a MediaPlayer and drives a ProgressPieView while it
 * plays. One shared instance holds the player, a tick Timer and the Activity set by withActivity.
 * That Activity must be set before play or stop, because ticks and icon resets go through it. play
 * stops any current clip, then prepares and starts the new one. Once prepared, a timer pushes the
 * playback position to the view on the UI thread. On completion or stop, the view is reset and the
 * player released.
 */
package com.torderio.android.chat.util;

import android.app.Activity;
import android.media.MediaPlayer;

import com.torderio.android.chat.widget.ProgressPieView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VoicePlayer {


    private MediaPlayer player;
    private Timer timer;
    private Activity activity;
    private static VoicePlayer instance;

    private static VoicePlayer getInstance() {
        if (instance==null) {
            synchronized (VoicePlayer.class) {
                if (instance==null) {
                    instance = new VoicePlayer();
                }
            }
        }

        return instance;
    }

    private VoicePlayer withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    private void play(String path, final ProgressPieView pieView) {

        // Stopping first releases the previous clip and resets the view before a new player takes
        // its place.
        if (player != null) {
            stop(pieView);
        }

        try {

            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    final int duration = player.getDuration();
                    pieView.a(duration);

                    // The tick period in ms is one hundredth of the duration, so 12000 ms gives
                    // 120 ms, about 100 updates. A clip shorter than 100 ms gives 0, and a
                    // stream of unknown duration less, so no tick is scheduled for them.
                    int rate = duration/100;

                    timer = new Timer();

                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Timer tasks run on the timer's own thread, so the view updates are
                            // posted to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // stop may have released the player between the tick and this
                                    // runnable.
                                    if (player != null) {
                                        int current = player.getCurrentPosition();

                                        if (current<=duration) {
                                            pieView.b(current);
                                        }
                                    }
                                }
                            });
                        }
                    };

                    if (rate > 0) {
                        // The first tick comes 100 ms after preparation, then one every rate ms.
                        timer.scheduleAtFixedRate(task, 100, rate);
                    }

                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    pieView.setContentDescription("stop");
                    pieView.b(0);
                    pieView.c(activity.getResources().getIdentifier("com_torderio_ic_play_voice", "drawable",activity.getPackageName()));
                    stop(pieView);
                }
            });

            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            // On either failure the player field is cleared, so the next play skips the stop call.
            e.printStackTrace();
            player = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            player = null;
        }



    }



    /**
     * Resets the view icon, cancels the ticks and releases the player. Needs a non-null player and
     * a set activity.
     */
    public final void stop(ProgressPieView pieView) {
        if (timer != null) {
            // The timer field is not cleared; cancelling an already cancelled Timer has no effect.
            timer.cancel();
        }
        pieView.b(0);
        // The play icon is looked up by name at runtime in the activity's package.
        pieView.c(activity.getResources().getIdentifier("com_torderio_ic_play_voice", "drawable",activity.getPackageName()));
        player.stop();
        player.release();
        player = null;
    }

}
