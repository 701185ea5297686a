/*
 * List row for a sticker message, built entirely in code. On first use, getView creates a
 * RelativeLayout holding the sender name, the time, the sticker image and the error icon, and
 * keeps them in a ViewHolder tag. Every later bind refills those views from this item's sticker.
 * The sticker picture comes from the local image store through DaoManager; when it is absent it is
 * requested through ApiClient with the token. For outgoing rows the status chooses between a
 * sending label, a failed icon that offers resend or delete as EventBus events, and a relative
 * time.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.picker.DialogHelper;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.api.ApiClient;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * One chat row for a sticker message. The layout is built in code, and the sticker, its status and
 * its direction are fixed when the item is constructed.
 */
public final class StickerItem extends ChatItem {
    /**
     * Used to build the views, to load images with Picasso and to show the resend/delete dialog.
     */
    Context context;

    /**
     * The message shown in this row; it is also the object posted in resend and delete events and
     * the one getMessage returns.
     */
    protected StickerMessage sticker;
    
    private boolean outgoing;
    
    /**
     * Language code read at construction and used to look up the sending label.
     */
    private String language;

    private boolean showSenderName;

    /**
     * Shared store that is read for the sticker image, the error icon and the localized sending
     * label.
     */
    DaoManager daoManager;
    
    /**
     * Sends the sticker image requests; it is set from the ApiClient singleton in the constructor.
     */
    private ApiClient requestManager;
    
    private int textColor;
    
    /**
     * Sent with every sticker request this item makes.
     */
    private String token;
    
    /**
     * textColor only colours the sender name. outgoing turns on the status display, the error icon
     * and the tinted background.
     */
    public StickerItem(Context context, StickerMessage sticker, String token, int textColor, boolean showSenderName, boolean outgoing) {
        // The language is read once here, so the "sending" label stays in the language that was
        // set when this item was built.
        this.language = AppSettings .getInstance() .init(context) .getLanguage();
        
        this.context = context;
        this.sticker = sticker;
        // ApiClient is a singleton, and init(context) is called on it again for each item.
        this.requestManager = ApiClient.getInstance().init(context);
        this.token = token;
        this.textColor = textColor;
        this.outgoing = outgoing;
        this.showSenderName = showSenderName;
        
        // This must come after context is assigned, because initDao passes that field to
        // DaoManager.
        initDao();
    }
    
    private void initDao(){
        daoManager = DaoManager.getInstance(context);
    }

    @Override
    public int getViewType() {
        // The adapter uses this number to hand getView only rows built for the sticker type, which
        // the ViewHolder cast depends on.
        return ItemType.TYPE_STICKER.ordinal();
    }

    @Override
    public View getView(View v) {
        ViewHolder holder;

        // A null v means there is no recycled row, so the whole layout is built; otherwise only
        // the holder's views are refilled below.
        if (v == null) {
            v = new RelativeLayout(context);
            // AbsListView.LayoutParams is used because the row is placed directly in a list view.
            v.setLayoutParams(new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT ));
            ((RelativeLayout) v).setPadding(0, 0, 0, AppUtils.dpToPx(context, 8));

            holder = new ViewHolder();

            holder.senderNameView = new TextView(context);
            RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
            // The name is pinned to the left edge, and the time mirrors it on the right.
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textViewLayoutParams.leftMargin = AppUtils.dpToPx(context, 8);
            textViewLayoutParams.topMargin = AppUtils.dpToPx(context, 8);

            holder.senderNameView.setLayoutParams(textViewLayoutParams);
            holder.senderNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.senderNameView.setTextColor(textColor);
            holder.senderNameView.setTypeface(Typeface.DEFAULT_BOLD);

            // The rules below use getId() of this view, so its id must be assigned before they are
            // added.
            AppUtils.assignViewId(holder.senderNameView);

            holder.timeView = new TextView(context);
            textViewLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // This keeps the time on the same top line as the sender name.
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP, holder.senderNameView.getId());
            textViewLayoutParams.rightMargin = AppUtils.dpToPx(context, 8);
            textViewLayoutParams.topMargin = AppUtils.dpToPx(context, 8);

            holder.timeView.setLayoutParams(textViewLayoutParams);
            holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.timeView.setTextColor(ChatColors.parseColor(ChatColors.GRAY_TEXT));

            // The sticker image's LEFT_OF rule uses this id, so it is assigned before that rule is
            // built.
            AppUtils.assignViewId(holder.timeView);
            
            // The icon is added to the layout last, so it draws above the time view, which shares
            // the right edge.
            holder.errorIcon = new ImageView(context);
            // A fixed 24 dp square, for example 48 x 48 px at density 2, centred vertically at the
            // right edge.
            RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 24), AppUtils.dpToPx(context, 24));
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imageViewLayoutParams.rightMargin = AppUtils.dpToPx(context, 8);
            
            holder.errorIcon.setLayoutParams(imageViewLayoutParams);
            // The icon bitmap comes from the local image store under "ic_error.png". It stays
            // hidden unless the status is failed.
            holder.errorIcon.setImageBitmap(AppUtils.decodeBitmapFromBase64( daoManager.getImageByName("ic_error.png")) );
            holder.errorIcon.setVisibility(View.GONE);
            
            AppUtils.assignViewId(holder.errorIcon);
            
            holder.stickerImage = new ImageView(context);
            imageViewLayoutParams = new RelativeLayout.LayoutParams(
                    AppUtils.dpToPx(context, 48),
                    AppUtils.dpToPx(context, 48));

            // The 48x48 dp sticker sits between the sender name and the time.
            imageViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.senderNameView.getId());
            imageViewLayoutParams.addRule(RelativeLayout.LEFT_OF, holder.timeView.getId());
            imageViewLayoutParams.rightMargin = AppUtils.dpToPx(context, 8);
            imageViewLayoutParams.leftMargin = AppUtils.dpToPx(context, 8);

            holder.stickerImage.setLayoutParams(imageViewLayoutParams);

            ((RelativeLayout) v).addView(holder.senderNameView);
            ((RelativeLayout) v).addView(holder.timeView);
            ((RelativeLayout) v).addView(holder.stickerImage);
            ((RelativeLayout) v).addView(holder.errorIcon);

            // Storing the holder on the row lets a recycled row skip all the building above.
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        String imageName = sticker.getStickerId();
        // The sticker id doubles as the image name in the local store.
        String imageValue = daoManager.getImageByName(imageName);
        
        // Both a null and an empty stored value count as no image.
        boolean hasImg = imageValue != null && !TextUtils.isEmpty(imageValue);
        
        // The stored value is whatever a sticker response saved under this id.
        if (hasImg) {
            // The stored value is read again and passed to Picasso's load(String), so it must be
            // something Picasso can resolve as a path or URI.
            Picasso.with(context).load(getImageSource(sticker.getStickerId())).into(holder.stickerImage);
        } else {
            
            // While no image is stored, every bind sends another request. The response stores all
            // returned entries and then loads this sticker into this holder's view.
            String stickerId = sticker.getStickerId();

            // Sticker image not cached yet: fetch it, then store and show it
            requestManager.getChatStickers(token, stickerId, createResponseListener(holder, stickerId), createErrorListener());
        }

        // INVISIBLE rather than GONE keeps the name's space, so the sticker placed RIGHT_OF it
        // does not shift.
        if (!showSenderName) {
            holder.senderNameView.setVisibility(View.INVISIBLE);
        } else {
            holder.senderNameView.setVisibility(View.VISIBLE);
            // When the name is hidden its text is not refreshed, so a recycled row may keep an old
            // name out of sight.
            holder.senderNameView.setText(sticker.getFromUserName());
        }

        if (outgoing) {
            // Any status other than 1 or 2 is treated as delivered and shows the relative
            // timestamp.
            if (sticker.getStatus() == 1) { // sending
                // Each status branch sets the visibility of both the time and the icon, because a
                // recycled row may still show the other state.
                holder.timeView.setVisibility(View.VISIBLE);
                holder.errorIcon.setVisibility(View.GONE);
                // The label is fetched from the string table on every bind of a sending row.
                holder.timeView.setText(DaoManager .getInstance(context).getStringByKey("sending", language));
            } else if (sticker.getStatus() == 2) { // failed
                // The time is hidden so the error icon alone occupies the right edge.
                holder.timeView.setVisibility(View.GONE);
                // The icon is the only way to act on a failed row.
                holder.errorIcon.setVisibility(View.VISIBLE);
                holder.errorIcon.setClickable(true);
                // The listener is replaced on every bind, so a recycled icon acts on the current
                // sticker.
                holder.errorIcon.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        DialogHelper.showResendDeleteDialog(context, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Other indices do nothing. Retry and delete are only posted as
                                // events, and this row does not change its own status.
                                switch (which) {
                                case 0:
                                    //retry
                                    EventBus.getDefault().post(new Event.ResendMessageEvent(sticker));
                                    break;

                                case 1:
                                    //delete
                                    EventBus.getDefault().post(new Event.DeleteMessageEvent(sticker));
                                    break;
                                }
                                
                            }
                        });
                    }
                });
            } else {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.errorIcon.setVisibility(View.GONE);
                // The timestamp string is parsed by AppUtils.parseIsoDate before it is shown as
                // relative time, so it must be in a format that parser accepts.
                holder.timeView.setText(AppUtils.formatRelativeTime(AppUtils.parseIsoDate(sticker.getTimestamp())));
            }
            
            // Outgoing rows get a tinted background. Incoming rows are white.
            v.setBackgroundColor(ChatColors.parseColor(ChatColors.BACKGROUND));
        } else {
            // The background is set explicitly so that a recycled outgoing row loses its tint.
            v.setBackgroundColor(Color.parseColor("#ffffff"));
            // Incoming rows ignore the status and always show the time without the icon.
            holder.timeView.setVisibility(View.VISIBLE);
            holder.errorIcon.setVisibility(View.GONE);
            holder.timeView.setText(AppUtils.formatRelativeTime(AppUtils.parseIsoDate(sticker.getTimestamp())));
        }

        return v;
    }

    @Override
    public Message getMessage() {
        // MarkMessageSentCallable reaches the sticker through this method when it matches message
        // ids.
        return sticker;
    }

    /**
     * This holder is stored as the row's tag and cast back in getView. That relies on recycled
     * views coming only from rows of the same view type.
     */
    protected final class ViewHolder {
        protected TextView senderNameView;
        protected ImageView stickerImage;
        protected TextView timeView;
        private ImageView errorIcon;
    }
  
    private boolean hasImage(String imgName){
        
        String imageName = imgName;
        String imageValue = daoManager.getImageByName(imageName);
        
        return imageValue != null && !TextUtils.isEmpty(imageValue);
    }
    
    protected String getImageSource(String imgName) {
        String imageName = imgName;
        String imageValue = daoManager.getImageByName(imageName);
        
        // This returns "" when nothing is stored and never returns null.
        return imageValue == null ? "" : imageValue;
    }
    
    
    private void fetchSticker(String stickerId, ViewHolder holder){
        requestManager.getChatStickers(token, stickerId, createResponseListener(holder, stickerId), createErrorListener());
    }

    /**
     * The holder and id are captured at request time, and the response writes into that holder's
     * image view whenever it arrives.
     */
    private Response.Listener<JSONObject> createResponseListener(final ViewHolder holder, final String stickerId) {
        // Each call makes a new listener, so overlapping requests for the same sticker each update
        // their own holder.
        return new StickerResponseListener(this, stickerId, holder);
    }
    
    private Response.ErrorListener createErrorListener() {
        return new StickerErrorListener(this);
    }

}
