/*
 * Shows the user's sticker packs in a dialog as a row of tab icons above swipeable pages, each
 * page a four-column grid of one pack's stickers. setupListeners picks the source: if the local
 * sticker store has any packs, they are read on a background thread and the pager is built on the
 * UI thread; otherwise, and also when the store is missing, the packs are requested from the
 * server, and the response is parsed, saved to the store and shown. Both paths need daoManager and
 * requestHelper from initViews and the container from createContentView to exist. Tapping a
 * sticker posts a StickerClickEvent with its id on the default EventBus and dismisses the panel.
 */
package com.torderio.android.chat.picker;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.StickerPackDao;
import com.torderio.android.chat.widget.DynamicIconTabPageIndicator;
import com.torderio.android.chat.widget.PagerSlidingTabStrip;
import com.torderio.android.core.api.ApiClient;
import bolts.Continuation;
import bolts.Task;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class StickerPanel extends BaseDialogFragment {

    /**
     * Static, so it is shared by every StickerPanel: each newInstance call replaces the anchor
     * that getAnchorView returns for all of them.
     */
    private static View rootView;
    private final String logTag = StickerPanel.class.getSimpleName();

    private ApiClient requestHelper;

    /**
     * Filled by whichever load path runs, and handed to StickerPagerAdapter as the same list
     * object, so the pager's page count always follows its size.
     */
    List<StickerPack> stickerPacks = new ArrayList<StickerPack>();

    LinearLayout container;
    private StickerPagerAdapter pagerAdapter;


    public static StickerPanel newInstance(View anchorView) {
        StickerPanel fragment = new StickerPanel();
        rootView = anchorView;
        return fragment;
    }


    @Override
    protected final void initViews() {
        daoManager = DaoManager.getInstance(context);
        requestHelper = ApiClient.getInstance().init(context);
        // Until this runs, orientation holds Java's default 0, which is not ORIENTATION_LANDSCAPE,
        // so the size methods would use the non-landscape sizes.
        orientation = AppUtils.getOrientation(context);
    }

    private int orientation;


    // Shows the stored sticker packs, or requests them when none are stored yet
    @Override
    protected final void setupListeners() {
        // A null DAO is treated like an empty store and falls through to the network request
        // below.
        StickerPackDao stickerPackDao = daoManager.getStickerPackDao();
        if (stickerPackDao != null) {
            if (stickerPackDao.count() > 0) {
                // The store is read off the UI thread, and the views are built in the continuation
                // on Task.UI_THREAD_EXECUTOR, because views may only be touched on the UI thread.
                Task.callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        List<StickerPack> packs = daoManager.getAllStickers();
                        for (StickerPack stickerPack : packs) {
                            stickerPacks.add(stickerPack);
                        }

                        return null;
                    }
                }).continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        ViewPager viewPager = new ViewPager(context);
                        // Height 0 with weight 1 lets the pager take all the height the vertical
                        // container has left below the 36dp indicator.
                        viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

                        StickerPagerAdapter stickerPagerAdapter = new StickerPagerAdapter(stickerPacks);
                        viewPager.setAdapter(stickerPagerAdapter);

                        DynamicIconTabPageIndicator indicator = new DynamicIconTabPageIndicator(context);
                        indicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 36)));
                        indicator.setViewPager(viewPager);

                        // Order matters in the vertical container: the indicator is added first so
                        // it sits above the pager.
                        container.addView(indicator);
                        container.addView(viewPager);

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } else {
                // Nothing stored yet, so the packs are requested.
                requestHelper.getUserStickers(logTag, createStickersListener(), createStickersErrorListener());
            }
        } else {
            // Same request as in the empty-store case, so a missing DAO still loads the packs from
            // the server.
            requestHelper.getUserStickers(logTag, createStickersListener(), createStickersErrorListener());
        }
    }


    @Override
    protected final View getAnchorView() {
        return rootView;
    }

    private Response.Listener<JSONObject> createStickersListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(JSONObject response) {
                Log.d(logTag, response.toString());

                // When the parsed list is empty nothing is saved or added, and the container stays
                // blank.
                List<StickerPack> packs = JsonParser.parseStickerPacks(response);

                if (packs.size() != 0) {
                    for (StickerPack stickerPack : packs) {
                        stickerPacks.add(stickerPack);

                        // The pack is saved before its stickers, which are stored under the pack's
                        // id; once saved, the next setupListeners finds a non-zero count and reads
                        // from the store instead of the network.
                        daoManager.saveStickerPack(stickerPack);
                        daoManager.saveStickers(stickerPack.getStickers(), stickerPack.getStickerPackId());
                    }

                    // Builds the same pager and indicator as the stored-pack path; Volley delivers
                    // responses on the main thread, so no thread switch is needed here.
                    ViewPager viewPager = new ViewPager(context);
                    viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

                    StickerPagerAdapter stickerPagerAdapter = new StickerPagerAdapter(stickerPacks);
                    viewPager.setAdapter(stickerPagerAdapter);

                    DynamicIconTabPageIndicator indicator = new DynamicIconTabPageIndicator(context);
                    indicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 36)));
                    indicator.setViewPager(viewPager);

                    container.addView(indicator);
                    container.addView(viewPager);
                }
            }
        };
    }

    private Response.ErrorListener createStickersErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                // A failed request is only printed, so the panel stays open with an empty
                // container.
                error.printStackTrace();
            }
        };
    }

    @Override
    protected final int getDialogWidth() {
        // Landscape uses two thirds of the screen width, any other orientation the full width; for
        // example a 1080 px wide landscape screen gives 1080 * 2 / 3 = 720.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? AppUtils.getScreenWidth(context) * 2 / 3 : AppUtils.getScreenWidth(context);
    }

    @Override
    protected final int getDialogHeight() {
        // Landscape uses two thirds of the screen height, any other orientation half of it; for
        // example a 1920 px tall portrait screen gives 960.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? AppUtils.getScreenHeight(context) * 2 / 3 : AppUtils.getScreenHeight(context) / 2;
    }

    @Override
    protected final String getBackgroundImageName() {

        return daoManager.getImageByName("com_torderio_black_transparent_window.9.png").toString();
    }

    @Override
    protected final int getContentPadding() {
        return AppUtils.dpToPx(context, 37);
    }

    @Override
    protected final View createContentView() {
        // Both load paths add their indicator and pager to this vertical container after it is
        // created here.
        container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);

        AppUtils.assignViewId(container);
        return container;
    }

    /**
     * Builds one grid page per pack and, through a, gives the tab strip each pack's tab icon
     * string.
     */
    private final class StickerPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.a_2 {

        private List<StickerPack> packs;

        public StickerPagerAdapter(List<StickerPack> packs) {
            // Keeps the caller's list itself, so packs appended to it later are counted by getCount().
            this.packs = packs;
        }

        /**
         * Returns the grid itself as the page object; isViewFromObject matches pages by identity,
         * and the removal method casts the object back to GridView.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Four columns that stretch to share the width, with 8dp padding only on the left.
            GridView gridView = new GridView(context);
            gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            gridView.setPadding(AppUtils.dpToPx(context, 8), 0, 0, 0);
            gridView.setNumColumns(4);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            // Each page gets its own grid adapter over that pack's sticker list.
            StickerGridAdapter adapter = new StickerGridAdapter(context, packs.get(position).getStickers());
            gridView.setAdapter(adapter);
            container.addView(gridView);
            return gridView;
        }

        @Override
        public final int getCount() {
            return packs.size();
        }

        /**
         * Returns the tab icon string of the pack at this position, which the tab strip uses for
         * that page's tab.
         */
        @Override
        public final String a(int position) {
            return packs.get(position).getTabIcon();
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page whenever the adapter
            // reports a data change.
            return POSITION_NONE;
        }

        @Override
        public final int f() {
            return 0;
        }

        @Override
        public final boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The cast holds because instantiateItem always returns the GridView it added.
            container.removeView((GridView) object);
        }

        private final class StickerGridAdapter extends ArrayAdapter<Sticker> {

            public StickerGridAdapter(Context context, List<Sticker> objects) {
                // Resource id 0 is never inflated, because getView below builds every cell in
                // code.
                super(context, 0, objects);
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                StickerViewHolder holder = null;

                // New cells are a RelativeLayout holding a centred 48dp ImageView; the holder kept
                // as the tag lets a recycled cell reach its ImageView without a lookup.
                if (convertView == null) {
                    holder = new StickerViewHolder();
                    convertView = new RelativeLayout(context);
                    convertView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT, GridView.LayoutParams.WRAP_CONTENT));

                    holder.iconView = new ImageView(context);
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 48), AppUtils.dpToPx(context, 48));
                    imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    holder.iconView.setLayoutParams(imageParams);
                    // The icon is not focusable, so taps go to the clickable cell that carries the
                    // listener.
                    holder.iconView.setFocusable(false);

                    ((RelativeLayout) convertView).addView(holder.iconView);
                    convertView.setClickable(true);
                    convertView.setTag(holder);
                } else {
                    holder = (StickerViewHolder) convertView.getTag();
                }

                final Sticker sticker = getItem(position);
                // Picasso cancels any earlier load aimed at this ImageView, so a recycled cell
                // does not end up showing the previous sticker.
                Picasso.with(context).load(sticker.getStickerUrl()).into(holder.iconView);

                // The listener is set on every bind rather than only when the cell is created, so
                // a recycled cell posts the id of the sticker it now shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new Event.StickerClickEvent(sticker.getStickerId()));
                        // Dismisses the whole panel after the event is posted, so one tap picks
                        // one sticker.
                        StickerPanel.this.dismiss();
                    }
                });
                return convertView;
            }

            private final class StickerViewHolder {
                ImageView iconView;
            }
        }
    }
}
