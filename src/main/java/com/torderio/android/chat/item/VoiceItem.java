/*
 * Renders one voice message as a chat list row and plays its audio on demand. getView builds the
 * row's views once per recycled view and keeps them in a ViewHolder tag, then on every call binds
 * this message's duration, sender name, status and play button. Tapping the pie button switches
 * between startPlayback and resetPlayButton. startPlayback prepares the item's own MediaPlayer
 * asynchronously and ticks progress through a Timer; resetPlayButton cancels the Timer, resets the
 * player and restores the play icon. The button's content description doubles as the play state:
 * "stop" means idle and "playing" means active, and both completion and stop return it to "stop".
 */
package com.torderio.android.chat.item;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.picker.DialogHelper;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.chat.widget.ProgressPieView;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One chat row for a voice message; each instance owns its own MediaPlayer and Timer, so playback
 * state lives with the item rather than with whichever recycled view shows it.
 */
public final class VoiceItem extends ChatItem {

    Activity activity;
    DaoManager daoManager;
    /**
     * Created once in the constructor and reused for every playback; reset() after completion,
     * error or stop returns it to the idle state, where setDataSource is accepted again.
     */
    MediaPlayer mediaPlayer;
    /**
     * Null until the first playback, which is why resetPlayButton checks it; startPlayback
     * replaces it each time.
     */
    private Timer timer;
    private VoiceMessage voiceMessage;
    private boolean showName;
    /**
     * When false, the row skips the sending and failed states and shows the relative time on a
     * white background.
     */
    private boolean showStatus;
    private int padding;
    private int textColor;
    /**
     * Read once at construction, so only items created afterwards pick up a later language change.
     */
    private String language;
    private int smallPadding;

    public VoiceItem(Activity activity, VoiceMessage voiceMessage, int textColor, boolean showName, boolean showStatus) {
        this.voiceMessage = voiceMessage;
        this.activity = activity;
        this.textColor = textColor;
        this.showName = showName;
        this.showStatus = showStatus;
        language = AppSettings.getInstance().getLanguage();
        // 4 dp and 8 dp converted to pixels for this activity's density; smallPadding is the
        // vertical padding of the duration bubble.
        smallPadding = AppUtils.dpToPx(activity, 4);
        padding = AppUtils.dpToPx(activity, 8);
        daoManager = DaoManager.getInstance(activity);
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public int getViewType() {
        // The enum's ordinal serves as the list view type for voice rows.
        return ItemType.TYPE_VOICE.ordinal();
    }

    @Override
    public View getView(View view) {

        ViewHolder holder = null;
        // A null view means no recycled row is available, so the whole view tree is built here
        // once and stored with its holder in the tag; a recycled view skips straight to binding.
        if (view == null) {
            holder = new ViewHolder();
            final RelativeLayout layout = new RelativeLayout(activity);
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            layout.setPadding(0, 0, 0, padding);

            holder.nameView = new TextView(activity);
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nameParams.leftMargin = padding;
            nameParams.topMargin = padding;
            holder.nameView.setLayoutParams(nameParams);
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.nameView.setTextColor(textColor);
            holder.nameView.setTypeface(Typeface.DEFAULT_BOLD);
            // Ids are needed because the time view and the voice layout position themselves
            // relative to the name view by id.
            AppUtils.assignViewId(holder.nameView);

            holder.timeView = new TextView(activity);
            RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Aligning to the name's top keeps the time on the same line as the sender name.
            timeParams.addRule(RelativeLayout.ALIGN_TOP, holder.nameView.getId());
            timeParams.rightMargin = padding;
            timeParams.topMargin = padding;
            holder.timeView.setLayoutParams(timeParams);
            holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.timeView.setTextColor(ChatColors.parseColor(ChatColors.GRAY_TEXT));
            AppUtils.assignViewId(holder.timeView);

            holder.errorIcon = new ImageView(activity);
            RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(activity, 24), AppUtils.dpToPx(activity, 24));
            errorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            errorParams.addRule(RelativeLayout.CENTER_VERTICAL);
            errorParams.rightMargin = AppUtils.dpToPx(activity, 8);
            holder.errorIcon.setLayoutParams(errorParams);
            holder.errorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("ic_error.png")));
            // Hidden until a failed status is bound.
            holder.errorIcon.setVisibility(View.GONE);
            AppUtils.assignViewId(holder.errorIcon);

            RelativeLayout voiceLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams voiceLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            voiceLayoutParams.leftMargin = padding;
            voiceLayoutParams.rightMargin = padding;
            voiceLayoutParams.topMargin = padding;
            // The voice bubble sits between name and time horizontally, so its room shrinks as
            // either grows.
            voiceLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.nameView.getId());
            voiceLayoutParams.addRule(RelativeLayout.LEFT_OF, holder.timeView.getId());
            voiceLayout.setLayoutParams(voiceLayoutParams);

            holder.progressView = new ProgressPieView(activity);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(activity, 36), AppUtils.dpToPx(activity, 36));
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.progressView.setLayoutParams(progressParams);
            holder.progressView.setImageDrawable(new BitmapDrawable(
                    activity.getResources(),
                    AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_play_voice.png"))));
            // The description "stop" marks the idle state; the click handler reads it to decide
            // whether to play or stop.
            holder.progressView.setContentDescription("stop");
            AppUtils.assignViewId(holder.progressView);

            holder.durationView = new TextView(activity);
            RelativeLayout.LayoutParams durationParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            durationParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // The 20 dp left margin plus 20 dp left padding start the text 40 dp in, past the 36
            // dp pie button that overlaps the bubble's left end.
            durationParams.leftMargin = AppUtils.dpToPx(activity, 20);
            holder.durationView.setLayoutParams(durationParams);
            Bitmap bitmap = AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_bg_voice_message.9.png"));
            // The nine-patch chunk lets the bubble stretch with the duration text; setPadding
            // below, called after the background is set, decides the spacing.
            AppUtils.setViewBackground(holder.durationView,
                    new NinePatchDrawable(activity.getResources(), bitmap,
                            bitmap.getNinePatchChunk(), new Rect(), null));
            holder.durationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.durationView.setTextColor(ChatColors.parseColor(ChatColors.WHITE));
            holder.durationView.setPadding(AppUtils.dpToPx(activity, 20), smallPadding, padding, smallPadding);

            voiceLayout.addView(holder.durationView);
            // Added after the duration view so the pie is drawn on top of the bubble where they
            // overlap.
            voiceLayout.addView(holder.progressView);

            layout.addView(holder.nameView);
            layout.addView(holder.timeView);
            layout.addView(voiceLayout);
            layout.addView(holder.errorIcon);

            view = layout;
            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();
        // A view that showed another voice message stops that message's playback, so that this
        // row starts idle and its button acts on this message's player.
        if (holder.item != null && holder.item != this) {
            holder.item.resetPlayButton(holder.progressView);
        }
        // Records the owner so the next rebind of this view to another item can stop this item's
        // playback.
        holder.item = this;

        // Set on every call because a recycled view still shows the previous message's duration.
        holder.durationView.setText(AppUtils.formatDuration(voiceMessage.getLength()));

        final ViewHolder finalHolder = holder;
        // Replaced on each bind, so a click always acts on the item that currently owns the row.
        holder.progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the idle state the click shows the stop icon and begins playback; any other
                // description means playing, so the click stops it.
                if (TextUtils.equals(finalHolder.progressView.getContentDescription(), "stop")) {
                    finalHolder.progressView.setImageDrawable(new BitmapDrawable(
                            activity.getResources(),
                            AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_stop_voice.png"))));
                    finalHolder.progressView.setContentDescription("playing");
                    startPlayback(voiceMessage.getUrl(), finalHolder.progressView);
                } else {
                    // Cancels this item's timer, resets its player and clears the pie's progress.
                    resetPlayButton(finalHolder.progressView);
                    finalHolder.progressView.setContentDescription("stop");
                    finalHolder.progressView.setImageDrawable(new BitmapDrawable(
                            activity.getResources(),
                            AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_play_voice.png"))));
                }
            }
        });

        if (!showName) {
            // INVISIBLE rather than GONE keeps the name's layout space, so the voice bubble placed
            // to its right stays offset.
            holder.nameView.setVisibility(View.INVISIBLE);
        } else {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(voiceMessage.getFromUserName());
        }

        if (showStatus) {
            // status 1: sending, 2: failed
            if (voiceMessage.getStatus() == 1) {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.errorIcon.setVisibility(View.GONE);
                holder.timeView.setText(DaoManager.getInstance(activity).getStringByKey("sending", language));
            } else if (voiceMessage.getStatus() == 2) {
                // The time is hidden and the error icon takes its place at the right edge, centred
                // vertically.
                holder.timeView.setVisibility(View.GONE);
                holder.errorIcon.setVisibility(View.VISIBLE);
                holder.errorIcon.setClickable(true);
                holder.errorIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.showResendDeleteDialog(activity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choices 0 and 1 of the dialog post a resend or a delete event
                                // carrying this message to the default EventBus; any other index
                                // is ignored.
                                switch (which) {
                                    case 0:
                                        EventBus.getDefault().post(new Event.ResendMessageEvent(voiceMessage));
                                        break;
                                    case 1:
                                        EventBus.getDefault().post(new Event.DeleteMessageEvent(voiceMessage));
                                        break;
                                }
                            }
                        });
                    }
                });
            } else {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.errorIcon.setVisibility(View.GONE);
                // Any status other than 1 or 2 shows the ISO timestamp as relative time.
                holder.timeView.setText(AppUtils.formatRelativeTime(AppUtils.parseIsoDate(voiceMessage.getTimestamp())));
            }
            // Rows that show status get the chat background colour; rows without status are white.
            view.setBackgroundColor(ChatColors.parseColor(ChatColors.BACKGROUND));
        } else {
            view.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.timeView.setVisibility(View.VISIBLE);
            holder.errorIcon.setVisibility(View.GONE);
            holder.timeView.setText(AppUtils.formatRelativeTime(AppUtils.parseIsoDate(voiceMessage.getTimestamp())));
        }
        return view;
    }

    @Override
    public Message getMessage() {
        return voiceMessage;
    }

    /**
     * Prepares this item's player from url asynchronously and starts it once it is ready. The
     * listeners are attached before prepareAsync so the prepared callback cannot be missed. Setup
     * exceptions are only printed.
     */
    private void startPlayback(String url, final ProgressPieView progressPieView) {
        try {
            // A new Timer is used per playback. It is cancelled on completion or stop, and a
            // cancelled Timer cannot be reused.
            timer = new Timer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // cancels the timer and restores the play button.
                    mediaPlayer.reset();
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer player) {
                    final int duration = player.getDuration();
                    progressPieView.setMax(duration);
                    // Period for about 100 progress updates over the clip: a 5000 ms clip gives 50
                    // ms ticks, the first after a 100 ms delay.
                    final int i = duration / 100;
                    // A clip under 100 ms, or a stream of unknown duration, gives no positive
                    // period, and no progress is ticked for it.
                    if (i > 0) {
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // Timer tasks run on the Timer's background thread, so view
                                // updates are posted to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int currentPosition = player.getCurrentPosition();
                                        // Skips a position reported past the duration, which would
                                        // exceed the pie's max.
                                        if (currentPosition <= duration) {
                                            progressPieView.setProgress(currentPosition);
                                        }
                                    }
                                });
                            }
                        }, 100, i);
                    }
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Ends the ticks for this playback, then returns the button and the player to
                    // idle so the next tap can prepare again.
                    timer.cancel();
                    progressPieView.setProgress(0);
                    progressPieView.setContentDescription("stop");
                    progressPieView.setImageDrawable(new BitmapDrawable(
                            activity.getResources(),
                            AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_play_voice.png"))));
                    mediaPlayer.reset();
                }
            });
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the pie to idle and stops playback. It is called on a stop tap, and when a recycled
     * view is rebound to another item; in that case it acts on the previous item's timer and
     * player.
     */
    private void resetPlayButton(final ProgressPieView progressPieView) {
        progressPieView.setProgress(0);
        progressPieView.setContentDescription("stop");
        progressPieView.setImageDrawable(new BitmapDrawable(
                activity.getResources(),
                AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_play_voice.png"))));
        if (timer != null) {
            timer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    /**
     * Per-row view references kept in the view's tag so rebinding avoids rebuilding the tree; item
     * is the VoiceItem last bound to the row.
     */
    private final class ViewHolder {
        private TextView nameView;
        private TextView timeView;
        private ImageView errorIcon;
        private ProgressPieView progressView;
        private TextView durationView;
        private VoiceItem item;
    }
}
