/*
 * Shows the image files in the app's photo directory as a three-column grid of thumbnails.
 * onCreate prepares the settings, a byte-weighted BitmapCache and the directory; onCreateView puts
 * a spinner over a hidden grid; onActivityCreated lists the files into photoPaths, wraps that list
 * in a PhotoAdapter and swaps the spinner for the grid. Each bound cell takes its bitmap from the
 * cache or from a ThumbnailLoader that decodes the file off the main thread, fills the cache and
 * sets the image only if the cell still awaits it. A tap opens a PhotoViewerFragment; a long press
 * offers sharing or deleting.
 */
package com.torderio.android.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.picker.DialogHelper;
import com.torderio.android.core.util.FileUtils;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.media.widget.ThumbnailImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PhotoGridFragment extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Set from getActivity() in onCreate; every view, query and dialog in this class uses it, so
     * nothing here may run before onCreate.
     */
    Context context;
    private AppSettings settings;

    /**
     * Built from FileUtils.PHOTO_DIR_FORMAT and the package name; the same directory is created in
     * onCreate and listed in onActivityCreated.
     */
    private String photoDir;
    private BitmapCache cache;

    private GridView gridView;
    private ProgressBar progressBar;

    PhotoAdapter adapter;
    /**
     * The adapter wraps this very list, so grid positions are indices into it, and removing an
     * entry then calling notifyDataSetChanged updates the grid.
     */
    ArrayList<String> photoPaths;

    public static PhotoGridFragment newInstance() {
        return new PhotoGridFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        settings = AppSettings.getInstance().init(context);
        // Each BitmapCache entry is weighed in bytes by BitmapCache.sizeOf, so the size given here is
        // treated as a byte budget.
        cache = new BitmapCache(AppUtils.getMemoryCacheSize(context));
        photoDir = String.format(FileUtils.PHOTO_DIR_FORMAT, context.getPackageName());
        File dir = new File(photoDir);
        // The result of mkdirs is not checked; if the directory still cannot be listed,
        // onActivityCreated gets a null array and shows the empty message.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // A 4 dp gap between cells, used both across and down.
        int space = DeviceUtils.dpToPx(context, 4);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                DeviceUtils.dpToPx(context, 24),
                DeviceUtils.dpToPx(context, 24));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);
        // The spinner shows and the grid stays invisible until onActivityCreated has given the
        // grid its adapter.
        progressBar.setVisibility(View.VISIBLE);

        gridView = new GridView(context);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Three columns that stretch to share whatever width is left after the spacing.
        gridView.setNumColumns(3);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setHorizontalSpacing(space);
        gridView.setVerticalSpacing(space);
        gridView.setVisibility(View.INVISIBLE);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        layout.addView(progressBar);
        layout.addView(gridView);

        return layout;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is rebuilt from disk each time the activity is created, so files added or
        // removed elsewhere appear on the next creation.
        photoPaths = new ArrayList<String>();
        File dir = new File(photoDir);
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // The match is on the end of the absolute path and is case-sensitive, so a file
                // ending in .PNG or .JPG is left out.
                if (file.getAbsolutePath().endsWith(".png")
                        || file.getAbsolutePath().endsWith(".jpg")
                        || file.getAbsolutePath().endsWith(".jpeg")) {
                    photoPaths.add(file.getAbsolutePath());
                }
            }
        } else {
            // listFiles gives null for a missing or unreadable directory and an empty array for an
            // empty one; both show the localized no_photo_found text. A directory holding only
            // files of other types skips this branch and leaves an empty grid with no message.
            DaoManager daoManager = DaoManager.getInstance(context);
            String language = settings.getLanguage();
            String noPhotoFound = daoManager.getStringByKey("no_photo_found",
                    language);

            TextView emptyView = new TextView(getActivity());
            emptyView.setText(noPhotoFound);
            emptyView.setTextColor(Color.parseColor("#8e8e93"));
            emptyView.setGravity(Gravity.CENTER);
            // Any earlier empty view is taken out of the layout first, so repeated calls leave
            // only one message.
            if (gridView.getEmptyView() != null)
                ((ViewGroup) gridView.getParent()).removeView(gridView
                        .getEmptyView());

            ((ViewGroup) gridView.getParent()).addView(emptyView,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // AdapterView then shows this text in place of the grid whenever the adapter has no
            // items.
            gridView.setEmptyView(emptyView);
        }
        adapter = new PhotoAdapter(context, photoPaths);
        gridView.setAdapter(adapter);
        gridView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view,
            final int position, final long id) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Removing a viewer still tagged PHOTO_VIEWER in the same transaction keeps at most one
        // open, and addToBackStack lets the back key pop the new viewer.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("PHOTO_VIEWER");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        PhotoViewerFragment photoViewerFragment = PhotoViewerFragment
                .newInstance(photoPaths.get(position), true);
        photoViewerFragment.show(ft, "PHOTO_VIEWER");
    }

    /**
     * Same empty-view steps as in onActivityCreated, but with the text passed in by the caller.
     */
    private void showEmptyMessage(String message) {
        TextView emptyView = new TextView(getActivity());
        emptyView.setText(message);
        emptyView.setTextColor(Color.parseColor("#8e8e93"));
        emptyView.setGravity(Gravity.CENTER);
        if (gridView.getEmptyView() != null)
            ((ViewGroup) gridView.getParent())
                    .removeView(gridView.getEmptyView());

        ((ViewGroup) gridView.getParent()).addView(emptyView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        gridView.setEmptyView(emptyView);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position,
            long l) {
        // Dialog indices follow this array: which 0 is Share and 1 is Delete, as the switch below
        // expects.
        DialogHelper.showItemsDialog(context, new String[] {
                "Share", "Delete"
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface,
                    final int which) {
                switch (which) {
                    case 0:
                        // position was fixed when the long press happened; the path is read from
                        // photoPaths only when an option is chosen.
                        File file = new File(photoPaths.get(position));
                        // Gives the file's media store content uri, inserting a row when none
                        // exists; for a file with no row that is not on disk the uri is null.
                        Uri imageUri = queryMediaUri(context, file);
                        Intent intent = new Intent(
                                "com.ralbetec.torderio.action.POST");
                        intent.setData(imageUri);
                        // resolveActivity checks that some installed activity handles the custom
                        // POST action, because startActivity would otherwise throw
                        // ActivityNotFoundException; with no handler the user is asked to install
                        // one, and confirming opens a web page with ACTION_VIEW.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            DialogHelper.showConfirmDialog(context,
                                    "You have to install GroupTalk first",
                                    "Install",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                final DialogInterface dialogInterface,
                                                final int i) {
                                            Intent intent = new Intent(
                                                    Intent.ACTION_VIEW);
                                            intent.setData(Uri
                                                    .parse("http://grouptalk.example"));
                                            startActivity(intent);
                                        }
                                    });
                        }
                        break;

                    case 1:
                        File photoFile = new File(photoPaths.get(position));
                        if (photoFile.exists()) {
                            // The path leaves the list only when the file was really deleted; the
                            // grid is refreshed either way.
                            if (photoFile.delete()) {
                                photoPaths.remove(position);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        });
        // Returning true consumes the long press, so onItemClick does not also open the viewer for
        // the same touch.
        return true;
    }

    /**
     * Decodes and rotates a photo off the main thread, caches it under its path, and sets it
     * only if the view still belongs to this task.
     */
    public final class ThumbnailLoader extends AsyncTask {
        /**
         * The view this task was started for; the task only writes to it while the view's tag
         * still points at this task.
         */
        private final ImageView imageView;
        private String path;

        public ThumbnailLoader(final ImageView imageView, String path) {
            this.imageView = imageView;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            // Tagging the view marks which load it waits for; getView sets the same tag before
            // execute and reads it later to cancel a task whose view gets recycled.
            imageView.setTag(this);
        }

        @Override
        protected Object doInBackground(final Object... objectArgs) {
            // getView passes a Long[] as the whole varargs array, so the Object... parameter keeps
            // that runtime type and this cast holds; decoding itself goes by path.
            final Long[] longArgs = (Long[]) objectArgs;
            final Long photoId = Long.valueOf(longArgs[0]);

            return decodeThumbnail(photoId);
        }

        @Override
        protected void onPostExecute(final Object object) {
            // AsyncTask skips onPostExecute for a cancelled task, so a cell whose task getView
            // cancelled never receives this bitmap, although the cache already got it in the
            // background.
            final Bitmap thumbnail = (Bitmap) object;
            setThumbnail(thumbnail);
        }

        private void setThumbnail(final Bitmap thumbnail) {
            // The tag check drops the result once the view has been handed to a newer task;
            // clearing the tag afterwards leaves getView no task to cancel. A null result leaves
            // the cell blank and uncached, so the next bind tries again.
            if (imageView.getTag() == this) {
                imageView.setImageBitmap(thumbnail);
                imageView.setTag(null);
            }
        }

        private Bitmap decodeThumbnail(final Long... photoIds) {
            final Long photoId = photoIds[0];
            // decodeFile returns null for a missing or undecodable file, and with no options it
            // decodes the image at full size; the bitmap returned by rotateBitmapFromPath is what
            // gets cached and shown.
            Bitmap original = BitmapFactory.decodeFile(path);
            Bitmap result = null;
            // LruCache methods are synchronized, so this worker-thread put does not interleave
            // with the main thread's get in getView.
            if (original != null) {
                result = AppUtils.rotateBitmapFromPath(original, path);
                if (result != null) {
                    // Keyed by the path, since queryMediaId returns 0 for every file with no media
                    // store row.
                    cache.put(path, result);
                }
            }
            return result;
        }
    }

    // Returns the media store id of the file, or 0 if it has none.
    private static long queryMediaId(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        // The selection matches the DATA column exactly against the absolute path, passed as a
        // bound argument; the cursor is closed whether or not a row was found.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.Images.Media._ID
                },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] {
                    absolutePath
                }, null);
        if (cursor != null && cursor.moveToFirst()) {
            final int columnIndex = cursor
                    .getColumnIndex(MediaStore.Images.Media._ID);
            // _ID is read as an int and widened to the long return type.
            final int id = cursor.getInt(columnIndex);
            cursor.close();
            return id;
        }
        if (cursor != null) {
            cursor.close();
        }
        return 0;
    }

    // Returns the media store uri of the file, inserting an entry if it has none yet.
    private static Uri queryMediaUri(Context context, File file) {
        Uri uri = null;
        String absolutePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                    MediaStore.Images.Media._ID
                }, MediaStore.Images.Media.DATA + "=? ",
                new String[] {
                    absolutePath
                }, null);
        // With a matching row, the id is appended to the external images content path, so id 42
        // gives a uri ending in /42. Without one, a row holding only DATA is inserted for an
        // existing file, and a missing file yields null.
        if (cursor != null && cursor.moveToFirst()) {
            final int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            final int id = cursor.getInt(columnIndex);
            uri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, absolutePath);
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    /**
     * Adapter showing thumbnails of the saved photos in the grid view.
     */
    final class PhotoAdapter extends ArrayAdapter<String> {
        /**
         * Constructor.
         * 
         * @param context
         *            the Context
         * @param photos
         *            the paths of the photos to show.
         */
        public PhotoAdapter(final Context context, final List<String> photos) {
            // Resource id 0 is passed because getView builds every cell in code and never asks
            // ArrayAdapter to inflate a layout.
            super(context, 0, photos);
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            final ViewHolder holder;

            View view = convertView;
            if (view == null) {
                // Create a new view if one isn't being recycled
                holder = new ViewHolder();
                // Each cell is a RelativeLayout holding one center-cropped ThumbnailImageView. The
                // cell's tag holds the ViewHolder, while the image view's own tag holds its
                // pending ThumbnailLoader.
                view = new RelativeLayout(context);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT));

                holder.thumbnail = new ThumbnailImageView(context);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.thumbnail.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ((RelativeLayout) view).addView(holder.thumbnail);

                view.setTag(holder);
            } else {
                // Get the view holder back out of the view
                holder = (ViewHolder) view.getTag();
            }

            // A recycled cell may still have a loader for its old position; cancel(false) lets
            // that decode finish but stops its result from reaching this view.
            final ThumbnailLoader thumbnailTask = (ThumbnailLoader) holder.thumbnail
                    .getTag();
            if (thumbnailTask != null) {
                thumbnailTask.cancel(false);
            }

            // Find the thumbnail.

            long mediaId = queryMediaId(context, new File(getItem(position)));
            // The cache key is the path, the same key decodeThumbnail stores under, so a photo
            // decoded once shows at once on later binds; the media id above only travels to the
            // task.
            Bitmap thumbnail = (Bitmap) cache.get(getItem(position));

            if (thumbnail != null) {
                holder.thumbnail.setImageBitmap(thumbnail);
            } else {
                // Clearing the image keeps a recycled cell from showing its previous photo while
                // the new one loads.
                holder.thumbnail.setImageBitmap(null);
                final ThumbnailLoader task = new ThumbnailLoader(holder.thumbnail, getItem(position));
                holder.thumbnail.setTag(task);
                task.execute(new Long[] {
                    Long.valueOf(mediaId)
                });
            }
            return view;
        }

        /**
         * View holder used when displaying views
         */
        private final class ViewHolder {
            private ThumbnailImageView thumbnail;
        }
    }

    /**
     * Cache of thumbnail bitmaps, keyed by photo path.
     */
    public static final class BitmapCache extends LruCache {
        @Override
        protected int sizeOf(final Object key, final Object value) {
            // The raw LruCache passes key and value as Object; the value is cast to Bitmap, so
            // only bitmaps may be put into this cache.
            return sizeOf((Bitmap) value);
        }

        /**
         * Size of the bitmap in bytes.
         * 
         * @param bitmap
         * @return the size of the bitmap
         */
        private static int sizeOf(final Bitmap bitmap) {
            // Bytes held by the pixel rows, stride times height; a 100 by 100 ARGB_8888 bitmap has
            // 400-byte rows and weighs 40,000.
            return (bitmap.getRowBytes() * bitmap.getHeight());
        }

        /**
         * Constructor.
         * 
         * @param maxSize
         */
        public BitmapCache(final int maxSize) {
            // maxSize is in the unit sizeOf returns, bytes, and the least recently used entries
            // are evicted once the summed sizes pass it.
            super(maxSize);
        }
    }
}
