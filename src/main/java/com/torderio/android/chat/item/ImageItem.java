/*
 * Renders one image message as a chat row: the sender name on the left, a time or status label on
 * the right, the picture between them, and a hidden error icon. The constructor reads the screen
 * width and language code once. getView builds the row on first use and keeps its child views in
 * an ImageViewHolder tag. On every call it then sizes the picture, loads it with Picasso and sets
 * the name, status and background. Outgoing messages prefer a local bitmap or file and show
 * sending or failure state. Tapping the failure icon posts a resend or delete event on the default
 * EventBus.
 */
package com.torderio.android.chat.item;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.picker.DialogHelper;
import com.torderio.android.chat.util.ChatColors;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;

import java.io.File;

public final class ImageItem extends ChatItem {

    private ImageMessage message;
    private Context context;
    private DisplayMetrics metrics;
    /**
     * Window width in pixels, read once in the constructor. Images wider than two thirds of it are
     * shown at half size.
     */
    private int screenWidth;
    /**
     * Chooses local-source loading, the status display and the background colour in getView.
     */
    private boolean isOutgoing;
    private int textColor;
    /**
     * When false, the name view is made invisible but still keeps its place in the layout.
     */
    private boolean showSender;
    /**
     * Language code used to look up the localised "sending" label.
     */
    private String languageCode;
    /**
     * Holds the params built by the latest binding whose image dimensions were known.
     */
    private RelativeLayout.LayoutParams imageParams;

    /**
     * Needs an Activity because the screen metrics come from its window manager. The language is
     * read from AppSettings at the same time.
     */
    public ImageItem(Activity context, ImageMessage message, int textColor, boolean showSender, boolean isOutgoing) {
        this.message = message;
        this.context = context;


        metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        this.textColor = textColor;
        this.showSender = showSender;
        this.isOutgoing = isOutgoing;

        languageCode = AppSettings.getInstance().getConfig(context).getLanguage();

    }

    @Override
    public int getViewType() {
        return ItemType.TYPE_IMAGE.ordinal();
    }

    @Override
    public View getView(View convertView) {

        ImageViewHolder holder;

        // A new row is built only when the list has nothing to recycle. Otherwise the holder comes
        // from the tag, so any convertView passed in must come from an earlier ImageItem row.
        if (convertView == null) {
            holder =  new ImageViewHolder();

            convertView = new RelativeLayout(context);
            // AbsListView params let the row sit directly in a list, and the 8 dp bottom padding
            // spaces rows apart.
            convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            convertView.setPadding(0,0,0,AppUtils.dpToPx(context, 8));

            holder.nameView = new TextView(context);
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nameParams.leftMargin = AppUtils.dpToPx(context, 8);
            nameParams.topMargin = AppUtils.dpToPx(context, 8);
            holder.nameView.setLayoutParams(nameParams);
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.nameView.setTextColor(textColor);
            holder.nameView.setTypeface(Typeface.DEFAULT_BOLD);
            // Ids are needed because the time view and the image are placed relative to this view
            // by id.
            AppUtils.assignViewId(holder.nameView);

            holder.timeView = new TextView(context);
            RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Keeps the time label level with the sender name.
            timeParams.addRule(RelativeLayout.ALIGN_TOP, holder.nameView.getId());
            timeParams.rightMargin = AppUtils.dpToPx(context, 8);
            timeParams.topMargin = AppUtils.dpToPx(context, 8);
            holder.timeView.setLayoutParams(timeParams);
            holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.timeView.setTextColor(ChatColors.parseColor(ChatColors.GRAY_TEXT));
            AppUtils.assignViewId(holder.timeView);

            holder.errorIcon = new ImageView(context);
            RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(
                    AppUtils.dpToPx(context, 24), AppUtils.dpToPx(context, 24));
            errorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            errorParams.addRule(RelativeLayout.CENTER_VERTICAL);
            errorParams.rightMargin = AppUtils.dpToPx(context, 8);
            holder.errorIcon.setLayoutParams(errorParams);
            // Loaded once per row from DaoManager by name, and hidden until a message reports a
            // send failure.
            holder.errorIcon.setImageBitmap(AppUtils.drawableToBitmap(DaoManager.getInstance(context).getImageByName("ic_error.png")));
            holder.errorIcon.setVisibility(View.GONE);
            AppUtils.assignViewId(holder.errorIcon);


            holder.imageView = new ImageView(context);
            RelativeLayout.LayoutParams viewParams;

            // Starting params before any size is known: the image fills the space between name and
            // time and lines up with the top of the name.
            viewParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            viewParams.addRule(RelativeLayout.RIGHT_OF, holder.nameView.getId());
            viewParams.addRule(RelativeLayout.LEFT_OF , holder.timeView.getId());
            viewParams.addRule(RelativeLayout.ALIGN_TOP, holder.nameView.getId());
            viewParams.rightMargin = AppUtils.dpToPx(context, 8);
            viewParams.topMargin = AppUtils.dpToPx(context, 8);
            viewParams.leftMargin = AppUtils.dpToPx(context, 8);
            holder.imageView.setLayoutParams(viewParams);

            ((RelativeLayout) convertView).addView(holder.nameView);
            ((RelativeLayout) convertView).addView(holder.timeView);
            ((RelativeLayout) convertView).addView(holder.imageView);
            ((RelativeLayout) convertView).addView(holder.errorIcon);

            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        // Both dimensions must be positive. Otherwise the image view keeps the params it already
        // has, which on a recycled row are those of the previous message.
        if (message.getHeight()>0 && message.getWidth()>0) {
           int width = message.getWidth();
            int height  = message.getHeight();

            // Wide images are shown at half size
            if (width>screenWidth*2/3) {

                // Example: on a screen 1080 px wide the limit is 1080*2/3 = 720. An 800x600 image
                // exceeds it and is laid out at 400x300, while a 700x500 image stays 700x500. The
                // sizes are used as pixels.
                imageParams = new RelativeLayout.LayoutParams(
                        width / 2,
                        height / 2);

            } else {
                imageParams = new RelativeLayout.LayoutParams(message.getWidth(),message.getHeight());
            }

            // Same anchoring as the starting params, plus an 8 dp bottom margin.
            imageParams.addRule(RelativeLayout.RIGHT_OF, holder.nameView.getId());
            imageParams.addRule(RelativeLayout.LEFT_OF , holder.timeView.getId());
            imageParams.addRule(RelativeLayout.ALIGN_TOP, holder.nameView.getId());
            imageParams.rightMargin = AppUtils.dpToPx(context, 8);
            imageParams.bottomMargin = AppUtils.dpToPx(context, 8);
            imageParams.leftMargin = AppUtils.dpToPx(context, 8);
            holder.imageView.setLayoutParams(imageParams);
        }


        // Every row loads the remote URL here. For outgoing messages the image is set again below
        // from a local source when one exists.
        Picasso.with(context).load(message.getUrl()).into(holder.imageView);

        if (!showSender) {
            // INVISIBLE rather than GONE keeps the name view's space, so the image anchored to its
            // right does not shift.
            holder.nameView.setVisibility(View.INVISIBLE);
        } else {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(message.getFromUserName());
        }


        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Sources for outgoing images, in order: an in-memory bitmap, then a non-empty local file
        // path, otherwise the remote URL.
        if (isOutgoing) {

            if(message.getLocalBitmap() != null) {
                holder.imageView.setImageBitmap(message.getLocalBitmap());
            } else if (message.getLocalPath() != null) {
              if (!TextUtils.isEmpty(message.getLocalPath())) {
                  Picasso
                          .with(context)
                          .load(Uri.fromFile(new File(message.getLocalPath())))
                          .into(holder.imageView);
              } else {
                  Picasso.with(context).load(message.getUrl()).into(holder.imageView);
              }
            } else {
                Picasso.with(context).load(message.getUrl()).into(holder.imageView);
            }

            // Status 1: still sending, status 2: sending failed
            if (message.getStatus()==1) {
                // Each branch sets the visibility of both the time label and the error icon, so a
                // recycled row never keeps the previous message's state.
                holder.timeView.setVisibility(View.VISIBLE);
                holder.errorIcon.setVisibility(View.GONE);
                // The "sending" text is looked up in DaoManager for the language read at
                // construction.
                holder.timeView.setText(DaoManager.getInstance(context).getStringByKey("sending",languageCode ));
            } else if (message.getStatus()==2)  {
                holder.timeView.setVisibility(View.GONE);
                holder.errorIcon.setVisibility(View.VISIBLE);
                holder.errorIcon.setClickable(true);
                // The listener captures this item's message, and it is set again on each call, so
                // a recycled icon acts on the current message.
                holder.errorIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.showResendDeleteDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choice 0 posts a resend event and choice 1 a delete event; any
                                // other index does nothing.
                                switch ( which ) {
                                    case 0:
                                        EventBus.getDefault().post(new Event.ResendMessageEvent(message));
                                        break;

                                    case 1:
                                        EventBus.getDefault().post(new Event.DeleteMessageEvent(message));
                                        break;

                                }
                            }
                        });
                    }
                });
            } else {
                // Any other status shows the message timestamp, parsed by parseIsoDate and
                // formatted by formatRelativeTime.
                holder.timeView.setVisibility(View.VISIBLE);
                holder.errorIcon.setVisibility(View.GONE);
                holder.timeView.setText(AppUtils.formatRelativeTime(AppUtils.parseIsoDate(message.getTimestamp())));
            }
            // Outgoing rows use the chat background colour; incoming rows use white.
            convertView.setBackgroundColor(ChatColors.parseColor(ChatColors.BACKGROUND));
        } else {
            // WHITE has no '#' prefix, so one is added for Color.parseColor. Incoming rows never
            // show a status or the error icon.
            convertView.setBackgroundColor(Color.parseColor("#"+ChatColors.WHITE));
            holder.timeView.setVisibility(View.VISIBLE);
            holder.errorIcon.setVisibility(View.GONE);
            holder.timeView.setText(AppUtils.formatRelativeTime(AppUtils.parseIsoDate(message.getTimestamp())));
        }

        return convertView;
    }

    @Override
    public Message getMessage() {
        // The same object given to the constructor; the resend and delete events carry it too.
        return message;
    }

    /**
     * Child views of a built row, stored as the row's tag so recycled rows skip construction.
     */
    protected final class ImageViewHolder {
        private TextView nameView;
        private TextView timeView;
        private ImageView imageView;
        private ImageView errorIcon;
    }

    private void resizeImage(int width, int height, ImageViewHolder holder) {
        if (width>screenWidth*2/3) {

            imageParams = new RelativeLayout.LayoutParams(
                    width / 2,
                    height / 2);

        } else {
            imageParams = new RelativeLayout.LayoutParams(
                    message.getWidth(),
                    message.getHeight());
        }
        imageParams.addRule(RelativeLayout.RIGHT_OF, holder.nameView.getId());
        imageParams.addRule(RelativeLayout.LEFT_OF , holder.timeView.getId());
        imageParams.addRule(RelativeLayout.ALIGN_TOP, holder.nameView.getId());
        imageParams.rightMargin = AppUtils.dpToPx(context, 8);
        imageParams.bottomMargin = AppUtils.dpToPx(context, 8);
        imageParams.leftMargin = AppUtils.dpToPx(context, 8);
        holder.imageView.setLayoutParams(imageParams);

    }

}
