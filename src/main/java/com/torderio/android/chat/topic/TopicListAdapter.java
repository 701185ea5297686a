/*
 * Shows topics in a list, building each row in code rather than from a layout resource: a round
 * avatar on the left, the time on the right and the title over the last message between them.
 * getView builds the views only when no recycled row is given, keeps them in a ViewHolder stored
 * as the row's tag, then binds the topic at that position. Tapping a row posts a TopicClickEvent
 * on the default EventBus instead of calling back into a listener.
 */
package com.torderio.android.chat.topic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.api.RequestManager;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ColorPalette;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.LetterDrawable;

import java.util.List;

public final class TopicListAdapter extends ArrayAdapter<TopicEntity> {
    private Context context;
    /**
     * Supplies the background color for letter avatars, chosen from the letter shown.
     */
    private ColorPalette colorGenerator;

    public TopicListAdapter(Context context, List<TopicEntity> objects) {
        // Resource id 0, because getView builds every row itself and never inflates from the
        // adapter's resource.
        super(context, 0, objects);
        this.context = context;
        this.colorGenerator = ColorPalette.DEFAULT;
    }

    @SuppressLint("NewApi")
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so the full view tree is built once
        // here and reused for later positions.
        if(view == null) {
            viewHolder = new ViewHolder();

            view = new RelativeLayout(context);
            view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            AppUtils.setViewBackground(view, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));


            viewHolder.avatarView = new CircularNetworkImageView(context);
            // The avatar is 48 dp square with 8 dp margins on every side, vertically centred at
            // the row's left edge.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 48), AppUtils.dpToPx(context, 48));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.leftMargin = AppUtils.dpToPx(context, 8);
            layoutParams.rightMargin = AppUtils.dpToPx(context, 8);
            layoutParams.topMargin = AppUtils.dpToPx(context, 8);
            layoutParams.bottomMargin = AppUtils.dpToPx(context, 8);
            viewHolder.avatarView.setLayoutParams(layoutParams);
            viewHolder.avatarView.setFocusable(false);
            // The avatar needs an id before infoLayout's RIGHT_OF and LEFT_OF rules reference it;
            // without one the rules have no anchor.
            AppUtils.assignViewId(viewHolder.avatarView);

            viewHolder.timeView = new TextView(context);
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The time is pinned to the right edge, kept on a single line and cut with an ellipsis
            // when too long.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.rightMargin = AppUtils.dpToPx(context, 8);
            viewHolder.timeView.setLayoutParams(layoutParams);
            viewHolder.timeView.setTextColor(ChatColors.parseColor(ChatColors.GRAY_TEXT));
            viewHolder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            viewHolder.timeView.setSingleLine();
            viewHolder.timeView.setEllipsize(TextUtils.TruncateAt.END);
            AppUtils.assignViewId(viewHolder.timeView);

            viewHolder.infoLayout = new LinearLayout(context);
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // Width MATCH_PARENT combined with these two rules stretches the text column across
            // exactly the space between avatar and time.
            layoutParams.addRule(RelativeLayout.RIGHT_OF, viewHolder.avatarView.getId());
            layoutParams.addRule(RelativeLayout.LEFT_OF, viewHolder.timeView.getId());
            layoutParams.rightMargin = AppUtils.dpToPx(context, 8);
            viewHolder.infoLayout.setLayoutParams(layoutParams);
            viewHolder.infoLayout.setOrientation(LinearLayout.VERTICAL);

            viewHolder.titleView = new TextView(context);
            viewHolder.titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            viewHolder.titleView.setTextColor(ChatColors.parseColor(ChatColors.BLACK));
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            viewHolder.titleView.setSingleLine();
            viewHolder.titleView.setEllipsize(TextUtils.TruncateAt.END);

            viewHolder.subtitleView = new TextView(context);
            viewHolder.subtitleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            viewHolder.subtitleView.setTextColor(ChatColors.parseColor(ChatColors.GRAY_TEXT));
            viewHolder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            viewHolder.subtitleView.setSingleLine();
            viewHolder.subtitleView.setEllipsize(TextUtils.TruncateAt.END);


            viewHolder.infoLayout.addView(viewHolder.titleView);
            viewHolder.infoLayout.addView(viewHolder.subtitleView);
            ((RelativeLayout)view).addView(viewHolder.avatarView);
            ((RelativeLayout)view).addView(viewHolder.infoLayout);
            ((RelativeLayout)view).addView(viewHolder.timeView);

            view.setClickable(true);
            // Storing the holder as the tag lets the else branch reuse the child views without
            // searching the tree.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final TopicEntity topic = getItem(position);

        // The listener is set on every bind, not only at creation, because a recycled row must
        // post the id of the topic it now shows rather than the one it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EventBus.getDefault().post(new Event.TopicClickEvent(topic.getTopicId(), "topic"));
            }
        });

        // A non-empty image URL is loaded through the shared image loader; otherwise a letter
        // drawable is shown.
        if(topic.getImage() != null && !TextUtils.isEmpty(topic.getImage())) {
            viewHolder.avatarView.setImageUrl(topic.getImage(), RequestManager.getImageLoader());
        } else {
            // Fallback letter when the topic has no name; with a name such as "Lobby" the avatar
            // shows "L".
            String avatarName = "A";
            if(topic.getName() != null && !TextUtils.isEmpty(topic.getName())) {
                avatarName = topic.getName().substring(0, 1);
            }

            LetterDrawable drawable = LetterDrawable.builder()
                    .build(avatarName, colorGenerator.colorFor(avatarName));
            viewHolder.avatarView.setImageDrawable(drawable);
        }

        // Title and subtitle are single-line, so long names and messages end in an ellipsis rather
        // than growing the row.
        viewHolder.titleView.setText(topic.getName());
        viewHolder.subtitleView.setText(topic.getLastMessage());
        viewHolder.timeView.setText(AppUtils.formatRelativeTime(AppUtils.parseIsoDate(topic.getTime())));

        return view;
    }

    /**
     * Holds the child views of one row so that binding can skip findViewById lookups.
     */
    private final class ViewHolder {
        CircularNetworkImageView avatarView;
        LinearLayout infoLayout;
        TextView titleView;
        TextView subtitleView;
        TextView timeView;
    }
}
