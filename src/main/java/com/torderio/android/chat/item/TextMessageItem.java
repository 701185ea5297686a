/*
 * Builds and binds one chat list row for a text message, and translates the message when the row
 * is tapped. getView creates the row's child views once and keeps them in a ViewHolder tag for
 * reuse. It then fills them from the message: a "(v)" text becomes a like image, other text gets
 * colored spans and a tap listener, and the status code chooses between the time, a "sending"
 * label and an error icon. A tap calls translateText. Its detect listener requests the
 * translation, whose listener rewrites the message and the row and then logs the translation.
 * These listeners read and write this item's package-private fields.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.picker.DialogHelper;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.chat.widget.CustomTypeFaceSpan;
import com.torderio.android.core.api.ApiClient;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.android.volley.Response;

import java.util.Locale;

import org.json.JSONObject;

public final class TextMessageItem extends ChatItem {

    /**
     * Log tag shared by every listener in this package for debug output.
     */
    protected static final String TAG = TextMessageItem.class.getSimpleName();

    private DaoManager daoManager;
    /**
     * Used to create views, and read by the error listeners to show their toasts.
     */
    Context context;
    /**
     * Shared with TranslateResponseListener, which replaces its text with the translation, so
     * later binds and getMessage see the translated text.
     */
    TextMessage textMessage;
    private boolean showStatus;
    private boolean showSender;
    /**
     * Color of the sender-name spans, both here and in TranslateResponseListener, and the initial
     * color of messageView.
     */
    int textColor;
    ApiClient translationManager;
    /**
     * originalText and targetLanguage are reset on each bind, while detectedLanguage and
     * translatedText are written by the listeners; all four are sent when a translation is logged.
     */
    String originalText;
    String translatedText;
    String detectedLanguage;
    String targetLanguage;
    /**
     * Read once at construction and used only to look up the localized "sending" label.
     */
    private String userLanguage;

    public TextMessageItem(Context context, TextMessage textMessage, int textColor, boolean showSender, boolean showStatus,
                           DaoManager daoManager) {
        this.textMessage = textMessage;
        this.context = context;
        this.textColor = textColor;
        this.showSender = showSender;
        this.showStatus = showStatus;
        this.daoManager = daoManager;

        // Both lookups go through getInstance().init(context), so the context must be usable when
        // the item is constructed.
        userLanguage = AppSettings.getInstance().init(context).getLanguage();
        translationManager = ApiClient.getInstance().init(context);
    }

    @Override
    public int getViewType() {
        // The type is the ordinal of TYPE_TEXT, so reordering ItemType's constants changes this
        // value.
        return ItemType.TYPE_TEXT.ordinal();
    }

    @Override
    public View getView(View v) {

        ViewHolder holder;

        if (v == null) {

            RelativeLayout layout = new RelativeLayout(context);
            layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 8 dp of bottom padding separates consecutive rows.
            layout.setPadding(0, 0, 0, AppUtils.dpToPx(context, 8));

            holder = new ViewHolder();

            holder.timeView = new TextView(context);
            RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The time label sits in the top-right corner, and messageView is later laid out to
            // its left.
            tParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            tParams.rightMargin = AppUtils.dpToPx(context, 8);
            tParams.topMargin = AppUtils.dpToPx(context, 8);

            holder.timeView.setLayoutParams(tParams);
            holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.timeView.setTextColor(ChatColors.parseColor(ChatColors.GRAY_TEXT));
            // The id is needed now because messageView's LEFT_OF rule below reads it; without an
            // id that rule has no anchor.
            AppUtils.assignViewId(holder.timeView);

            holder.errorView = new ImageView(context);
            RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(
                    AppUtils.dpToPx(context, 24),
                    AppUtils.dpToPx(context, 24));
            errorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The error icon uses the same right edge as the time label, and the status code below
            // makes only one of the two visible.
            errorParams.addRule(RelativeLayout.CENTER_VERTICAL);
            errorParams.rightMargin = AppUtils.dpToPx(context, 8);

            holder.errorView.setLayoutParams(errorParams);
            // Icons are loaded by file name through daoManager and converted to bitmaps once per
            // created row, not on every bind.
            holder.errorView.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("ic_error.png")));
            holder.errorView.setVisibility(View.GONE);
            AppUtils.assignViewId(holder.errorView);

            holder.messageView = new TextView(context);
            RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            mParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mParams.leftMargin = AppUtils.dpToPx(context, 8);
            mParams.topMargin = AppUtils.dpToPx(context, 8);
            mParams.rightMargin = AppUtils.dpToPx(context, 8);
            // Keeps long message text from running under the time label.
            mParams.addRule(RelativeLayout.LEFT_OF, holder.timeView.getId());

            holder.messageView.setLayoutParams(mParams);
            holder.messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.messageView.setTextColor(textColor);
            AppUtils.assignViewId(holder.messageView);

            holder.likeView = new ImageView(context);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Centers the like image horizontally at the message's top edge, which relies on
            // messageView's id having been assigned just above.
            imageParams.addRule(RelativeLayout.ALIGN_TOP, holder.messageView.getId());
            holder.likeView.setLayoutParams(imageParams);
            holder.likeView.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("chat_like_large.png")));
            holder.likeView.setVisibility(View.GONE);

            // Children are drawn in the order they are added, so later ones draw on top of earlier
            // ones.
            layout.addView(holder.messageView);
            layout.addView(holder.likeView);
            layout.addView(holder.timeView);
            layout.addView(holder.errorView);

            v = layout;
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Captured on each bind for the translation log. Once a translation has replaced the
        // message text, a later bind captures the translated text here.
        originalText = textMessage.getText();
        // The target language is the device locale's language code, for example "en" for an
        // English locale.
        targetLanguage = Locale.getDefault().getLanguage();

        // A message text of "(v)" is shown as a like image. A like row has no click of its own,
        // so one left by the message that the recycled row showed before is removed.
        v.setOnClickListener(null);
        // Without the sender, the row shows only the text; with it, the text is prefixed by the
        // bold sender name.
        if (!showSender) {
            if (textMessage.getText().equalsIgnoreCase("(v)")) {
                holder.messageView.setVisibility(View.GONE);
                holder.likeView.setVisibility(View.VISIBLE);
            } else {
                int messageColor;

                // A color value containing '#' is read by Color.parseColor. Others are passed to
                // ChatColors.parseColor as stored, in the same form as the literal hex strings in
                // this class.
                if (textMessage.getTextColor().contains("#")) {
                    messageColor = Color.parseColor(textMessage.getTextColor());
                } else {
                    messageColor = ChatColors.parseColor(textMessage.getTextColor());
                }

                holder.messageView.setVisibility(View.VISIBLE);
                holder.likeView.setVisibility(View.GONE);

                String text = textMessage.getText();

                final ViewHolder finalHolder = holder;
                holder.messageView.setText(text);
                holder.messageView.setTextColor(messageColor);
                // A tap anywhere on the row starts translation. Passing false makes the result
                // appear as plain text without spans.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        translateText(textMessage.getText(), finalHolder.messageView, false);
                    }
                });
            }
        } else {
            holder.messageView.setVisibility(View.VISIBLE);
            if (textMessage.getText().equalsIgnoreCase("(v)")) {
                // A like row with a sender shows only the bold name plus the like image and, like
                // the other like row, gets no tap listener.
                String text = textMessage.getFromUserName();
                SpannableString styledText = new SpannableString(text);
                styledText.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledText.setSpan(new CustomTypeFaceSpan("", Typeface.DEFAULT_BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.messageView.setText(styledText);

                holder.likeView.setVisibility(View.VISIBLE);
            } else {
                int messageColor;
                if (textMessage.getTextColor().contains("#")) {
                    messageColor = Color.parseColor(textMessage.getTextColor());
                } else {
                    messageColor = ChatColors.parseColor(textMessage.getTextColor());
                }
                // Example: sender "Ann" with text "hi" gives "Ann: hi". indexOf(":") is 3, so
                // [0,3) gets textColor in bold and [4,7), " hi", gets the message color. The split
                // is at the first colon in the string.
                String text = textMessage.getFromUserName() + ": " + textMessage.getText();

                SpannableString styledText = new SpannableString(text);
                styledText.setSpan(new ForegroundColorSpan(textColor), 0, text.indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledText.setSpan(new CustomTypeFaceSpan("", Typeface.DEFAULT_BOLD), 0, text.indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledText.setSpan(new ForegroundColorSpan(messageColor), text.indexOf(":") + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.messageView.setText(styledText);

                holder.likeView.setVisibility(View.GONE);

                final ViewHolder finalHolder = holder;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        translateText(textMessage.getText(), finalHolder.messageView, true);
                    }
                });
            }
        }

        // Runs after setText because it scans the text currently set, including the sender name
        // and the like rows' text.
        Linkify.addLinks(holder.messageView, Linkify.ALL);

        // Status 1 shows the "sending" label, 2 shows the error icon, and any other value shows
        // the relative time.
        if (showStatus) {
            if (textMessage.getStatus() == 1) {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.errorView.setVisibility(View.GONE);
                holder.timeView.setText(daoManager.getStringByKey("sending", userLanguage));
            } else if (textMessage.getStatus() == 2) {
                holder.timeView.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.VISIBLE);
                // This listener is not cleared on rebinding, but every other branch hides
                // errorView, so a leftover listener can't be reached.
                holder.errorView.setClickable(true);
                holder.errorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DialogHelper.showResendDeleteDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Dialog item 0 posts a resend event and 1 posts a delete event,
                                // each carrying this message; any other index does nothing.
                                switch (i) {
                                    case 0:
                                        EventBus.getDefault().post(new Event.ResendMessageEvent(textMessage));
                                        break;
                                    case 1:
                                        EventBus.getDefault().post(new Event.DeleteMessageEvent(textMessage));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                });

            } else {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.errorView.setVisibility(View.GONE);
                holder.timeView.setText(AppUtils.formatRelativeTime(AppUtils.parseIsoDate(textMessage.getTimestamp())));
            }

            v.setBackgroundColor(ChatColors.parseColor(ChatColors.BACKGROUND));
        } else {
            // With status hidden, the row always shows the relative time on a white background.
            v.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.timeView.setVisibility(View.VISIBLE);
            holder.errorView.setVisibility(View.GONE);
            holder.timeView.setText(AppUtils.formatRelativeTime(AppUtils.parseIsoDate(textMessage.getTimestamp())));
        }

        return v;
    }

    @Override
    public Message getMessage() {
        // Returns the shared message, whose text reflects any completed translation.
        return textMessage;
    }

    // Detects the language first; the detect listener then requests the translation
    private void translateText(String originalText, final TextView messageView, final boolean showUsername) {
        // The given text is used only for detection; once detection returns, the translate request
        // reads textMessage.getText() again.
        translationManager.detectLanguage(originalText,
                createDetectResponseListener(messageView, showUsername),
                createDetectErrorListener());
    }

    /**
     * Each factory call returns a new listener bound to this item. The package-private factories
     * let each listener start the next step of the chain.
     */
    private Response.Listener<JSONObject> createDetectResponseListener(TextView messageView, boolean showUsername) {
        return new DetectResponseListener(this, messageView, showUsername);
    }

    private Response.ErrorListener createDetectErrorListener() {
        return new DetectErrorListener(this);
    }

    /**
     * Called by DetectResponseListener once detection succeeds.
     */
    Response.Listener<JSONObject> createTranslateResponseListener(TextView messageView, boolean showUsername) {
        return new TranslateResponseListener(this, showUsername, messageView);
    }

    Response.ErrorListener createTranslateErrorListener() {
        return new TranslateErrorListener(this);
    }

    /**
     * Used for the log request: its response only goes to the debug log, and its errors are only
     * printed.
     */
    Response.Listener<JSONObject> createLogResponseListener() {
        return new LogResponseListener(this);
    }

    Response.ErrorListener createSilentErrorListener() {
        return new SilentErrorListener(this);
    }

    /**
     * Stored as the row's tag, so a recycled row's child views are reached without searching the
     * layout.
     */
    private final class ViewHolder {
        private TextView messageView;
        private TextView timeView;
        private ImageView likeView;
        private ImageView errorView;
    }

}
