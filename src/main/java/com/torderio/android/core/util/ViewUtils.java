/*
 * Sets images, backgrounds and ids on views built in code. Image helpers fetch a stored value by
 * name and decode it on every call, with no caching. The ImageView path sets the bitmap directly.
 * The View path wraps the bitmap in a drawable, keeping nine-patches stretchable, and then picks
 * icon or background. Background setters all end in setBackground, and id setters all end in
 * assignId.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torderio.android.chat.model.DaoManager;

/**
 * View helpers for views built in code. Images are looked up by name with
 * DaoManager.getImageByName and decoded by AppUtils.decodeBitmapFromBase64. Where callers use
 * several names for one helper, one method holds the body and the other names call it.
 */
public final class ViewUtils {

    // Images by name on an ImageView

    public static void setImage(ImageView imageView, DaoManager daoManager, String name) {
        // No stored value decodes to null, so the ImageView is given a null bitmap.
        imageView.setImageBitmap(AppUtils.decodeBitmapFromBase64(daoManager.getImageByName(name)));
    }

    public static void setImageAsset(ImageView imageView, DaoManager daoManager, String name) {
        setImage(imageView, daoManager, name);
    }

    public static void setImageByName(ImageView imageView, DaoManager daoManager, String name) {
        setImage(imageView, daoManager, name);
    }

    public static void setImageFromAsset(ImageView imageView, DaoManager daoManager, String name) {
        setImage(imageView, daoManager, name);
    }

    public static void setImageFromDao(ImageView imageView, DaoManager daoManager, String name) {
        setImage(imageView, daoManager, name);
    }

    public static void loadImage(ImageView imageView, DaoManager daoManager, String name) {
        setImage(imageView, daoManager, name);
    }

    public static void loadIcon(ImageView imageView, DaoManager daoManager, String name) {
        setImage(imageView, daoManager, name);
    }

    public static void setAssetImage(ImageView imageView, DaoManager daoManager, String name) {
        setImage(imageView, daoManager, name);
    }

    public static void setIconFromAsset(ImageView imageView, DaoManager daoManager, String name) {
        setImage(imageView, daoManager, name);
    }

    // Images by name on any view: an EditText gets the image as its left icon, any other view as
    // its background, a nine-patch image stretching as one.

    public static void setImage(Context context, View view, DaoManager daoManager, String name) {
        // Decoded with this context's resources, so the drawable gets the display's density.
        Drawable drawable = decodeDrawable(context.getResources(), daoManager.getImageByName(name));
        // Tested before the background branch. It replaces all four compound drawables, so any
        // top, right or bottom icon is cleared, and a null drawable clears the left one too.
        if (view instanceof EditText) {
            ((EditText) view).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            // A null drawable removes the background.
            setBackground(view, drawable);
        }
    }

    public static void setAssetDrawable(Context context, View view, DaoManager daoManager, String name) {
        setImage(context, view, daoManager, name);
    }

    public static void setBackgroundAsset(Context context, View view, DaoManager daoManager, String name) {
        setImage(context, view, daoManager, name);
    }

    public static void setButtonBackground(Context context, View view, DaoManager daoManager, String name) {
        setImage(context, view, daoManager, name);
    }

    public static void setLeftDrawableAsset(Context context, View view, DaoManager daoManager, String name) {
        setImage(context, view, daoManager, name);
    }

    public static void setLeftDrawableFromAsset(Context context, View view, DaoManager daoManager, String name) {
        setImage(context, view, daoManager, name);
    }

    public static void setCompoundDrawableAsset(Context context, View view, DaoManager daoManager, String name) {
        setImage(context, view, daoManager, name);
    }

    /**
     * A NinePatchDrawable when the decoded image carries a nine-patch chunk, else a
     * BitmapDrawable; null when there is no image.
     */
    private static Drawable decodeDrawable(Resources resources, String value) {
        Bitmap bitmap = AppUtils.decodeBitmapFromBase64(value);
        if (bitmap == null) {
            return null;
        }
        byte[] chunk = bitmap.getNinePatchChunk();
        // isNinePatchChunk rejects chunk data that is not a valid nine-patch, and such an image
        // falls back to a plain bitmap.
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            // The empty Rect gives the nine-patch zero padding, so no padding from the image is
            // applied to the view.
            return new NinePatchDrawable(resources, bitmap, chunk, new Rect(), null);
        }
        return new BitmapDrawable(resources, bitmap);
    }

    // Bitmaps from a stored image value

    public static Bitmap loadBitmap(String value) {
        return AppUtils.decodeBitmapFromBase64(value);
    }

    public static Bitmap decodeImage(String value) {
        return AppUtils.decodeBitmapFromBase64(value);
    }

    public static Bitmap drawableToBitmap(String value) {
        return AppUtils.decodeBitmapFromBase64(value);
    }

    public static Bitmap loadAssetBitmap(String value) {
        return AppUtils.decodeBitmapFromBase64(value);
    }

    // Selectors

    /**
     * A background of the pressed colour while pressed and of the normal colour otherwise.
     */
    public static Drawable createSelector(int pressedColor, int normalColor) {
        StateListDrawable selector = new StateListDrawable();
        // A StateListDrawable uses the first matching state set, so the pressed entry must come
        // before the empty set, which matches every state.
        selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
        selector.addState(new int[] {}, new ColorDrawable(normalColor));
        return selector;
    }

    public static Drawable createColorSelector(int pressedColor, int normalColor) {
        return createSelector(pressedColor, normalColor);
    }

    public static Drawable createRippleDrawable(int pressedColor, int normalColor) {
        // Gives the same two-state colour selector as createSelector on every API level.
        return createSelector(pressedColor, normalColor);
    }

    // Backgrounds; null removes the background

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        // setBackgroundDrawable exists on all API levels, unlike View.setBackground, which needs
        // API 16.
        view.setBackgroundDrawable(drawable);
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    public static void applyBackground(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    public static void setTransparentBackground(View view) {
        // Sets a transparent colour drawable rather than removing the background.
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    // Ids: each view built in code gets a unique id, so layout rules can refer to it

    public static void assignId(View view) {
        // Replaces any id the view already had, so calling twice gives a new id, and rules made
        // with the old one no longer match.
        view.setId(AppUtils.nextViewId());
    }

    public static void assignViewId(View view) {
        assignId(view);
    }

    public static void generateId(View view) {
        assignId(view);
    }

    public static void setUniqueId(View view) {
        assignId(view);
    }

    public static void applyDefaults(View view) {
        // Only assigns an id; no other property of the view is changed.
        assignId(view);
    }

    public static void applyDefaultStyle(View view) {
        assignId(view);
    }

    public static void styleView(View view) {
        assignId(view);
    }

    public static void styleListView(ListView listView) {
        // The list view gets only an id here as well.
        assignId(listView);
    }

    public static void setupListView(ListView listView) {
        assignId(listView);
    }

}
