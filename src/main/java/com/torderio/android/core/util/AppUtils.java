/*
 * Gathers the SDK's static helpers. Many of them are thin names that call one body here or in
 * DeviceUtils and ViewUtils. Stored data goes through writeEncryptedFile and readEncryptedFile,
 * which share a per-package AES key. They also share one file layout, the IV and then the
 * ciphertext, in the files directory of the context AppSettings holds, so that context must be set
 * before any file call. Manifest settings come from the host app's meta-data, and timestamps are
 * formatted and parsed as UTC ISO strings. Picked images are sized, turned upright by media store
 * or EXIF orientation, and saved as JPEG in the cache.
 */
package com.torderio.android.core.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;

import com.torderio.android.core.api.ApiClient;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers of the SDK: its encrypted files, the host app's manifest settings, dates,
 * bitmaps and views. Where callers use several names for one helper, one method holds the body
 * and the other names call it.
 */
public final class AppUtils {

    // Manifest meta-data of the host app: API key, game id and Twitter consumer key and secret.
    private static final String META_API_KEY = "com.torderio.android.API_KEY";
    private static final String META_GAME_ID = "com.torderio.android.GAME_ID";
    private static final String META_TWITTER_CONSUMER_KEY = "com.torderio.android.TWITTER_CONSUMER_KEY";
    private static final String META_TWITTER_CONSUMER_SECRET = "com.torderio.android.TWITTER_CONSUMER_SECRET";

    /**
     * AES in CBC mode with PKCS5 padding, so the ciphertext is always a whole number of 16-byte
     * blocks, at least one: 5 bytes of content encrypt to 16, and the file with its IV is 32 bytes
     * long.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * The AES block size. The writer puts exactly this many IV bytes first, and the reader splits
     * the file at the same offset.
     */
    private static final int IV_LENGTH = 16;

    /**
     * Needs milliseconds and a literal Z. The Z is only text, not a zone, so the UTC zone comes
     * from isoFormat.
     */
    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Fallback pattern with no milliseconds or zone, which parseIsoDate also reads as UTC.
     */
    private static final String ISO_DATE_FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss";

    /** Longest side, in pixels, that calculateInSampleSize brings a picked image down to. */
    private static final int MAX_IMAGE_SIZE = 1024;

    /**
     * Fallback id counter for nextViewId. It is atomic, so calls from several threads still get
     * distinct numbers, starting at 1.
     */
    private static final AtomicInteger NEXT_VIEW_ID = new AtomicInteger(1);

    // Encrypted files

    /**
     * The file of that name, exactly as written, in the app's private storage (the context given
     * to AppSettings.init).
     */
    private static File privateFile(String fileName) {
        // Reads the context AppSettings holds, so every file helper needs that context set first.
        return new File(AppSettings.getInstance().context.getFilesDir(), fileName);
    }

    /**
     * The AES key of a package's files, the first 16 bytes of the SHA-256 of its name.
     */
    private static SecretKeySpec fileKey(String packageName) throws GeneralSecurityException {
        // getBytes uses the platform charset, which is UTF-8 on Android. The same package name
        // always gives the same key, so a file can be read back only with the package name it was
        // written with.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(packageName.getBytes());
        // SHA-256 gives 32 bytes, and only the first 16 are taken, so the key is AES-128.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /**
     * Writes the content encrypted with the package's key: a random IV, then the AES-CBC text.
     * A failure is printed and leaves no file behind.
     */
    public static void writeEncryptedFile(String packageName, String content, String fileName) {
        File file = privateFile(fileName);
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on every write, so writing the same content twice gives two
            // different files.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, fileKey(packageName), new IvParameterSpec(iv));
            // Encoded as UTF-8 here and decoded as UTF-8 in readEncryptedFile. A null content
            // throws and ends in the catch below.
            byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
            // Opening the stream replaces any earlier file of that name.
            FileOutputStream output = new FileOutputStream(file);
            try {
                // The IV goes first, unencrypted, then the ciphertext; readEncryptedFile depends
                // on this order.
                output.write(iv);
                output.write(encrypted);
            } finally {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Also removes the earlier content when a rewrite fails, so a later read finds no file
            // and returns "".
            file.delete();
        }
    }

    public static void writeFile(String packageName, String content, String fileName) {
        writeEncryptedFile(packageName, content, fileName);
    }

    /**
     * Returns the decrypted content, or "" when the file does not exist.
     */
    public static String readEncryptedFile(String packageName, String fileName)
            throws IOException, GeneralSecurityException {
        File file = privateFile(fileName);
        // A missing file and a file written with empty content both read as "".
        if (!file.exists()) {
            return "";
        }
        // Reads the whole file in one go, so its length must fit in an int.
        byte[] data = new byte[(int) file.length()];
        DataInputStream input = new DataInputStream(new FileInputStream(file));
        try {
            input.readFully(data);
        } finally {
            input.close();
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The IV is the first 16 bytes. A file shorter than that makes IvParameterSpec throw
        // IllegalArgumentException.
        cipher.init(Cipher.DECRYPT_MODE, fileKey(packageName), new IvParameterSpec(data, 0, IV_LENGTH));
        // Decrypts everything after the IV. A wrong package name or an altered file usually fails
        // the padding check and throws a GeneralSecurityException to the caller.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
    }

    public static void deleteFile(String packageName, String fileName) {
        // Deletes by name only; a missing file causes no error.
        privateFile(fileName).delete();
    }

    /**
     * Replaces the account data file, keyed with the host app's package like the other files.
     */
    public static void overwriteEncryptedFile(String content, String fileName) {
        // Keys the file with the context's own package, so reading it back needs readEncryptedFile
        // with context.getPackageName().
        writeEncryptedFile(AppSettings.getInstance().context.getPackageName(), content, fileName);
    }

    public static void saveData(String content, String fileName) {
        overwriteEncryptedFile(content, fileName);
    }

    // Host app

    private static String getMetaData(Context context, String name)
            throws PackageManager.NameNotFoundException {
        // Asks for the host app's own package with GET_META_DATA. metaData is null when the
        // manifest has no meta-data at all, and that is treated as a missing setting.
        Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
        Object value = metaData != null ? metaData.get(name) : null;
        // toString turns numeric meta-data, which the manifest stores as numbers, into text, so a
        // numeric game id comes back as its decimal digits.
        return value != null ? value.toString() : "";
    }

    /**
     * Returns the manifest's meta-data value, or "" when the setting is missing.
     */
    private static String getMetaDataOrEmpty(Context context, String name) {
        try {
            return getMetaData(context, name);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getApiKey(Context context) throws PackageManager.NameNotFoundException {
        // Unlike the other settings, a lookup failure is passed to the caller; a missing key still
        // returns "".
        return getMetaData(context, META_API_KEY);
    }

    public static String getAccessToken(Context context) throws PackageManager.NameNotFoundException {
        // The access token is the manifest API key itself.
        return getApiKey(context);
    }

    public static String getGameId(Context context) {
        return getMetaDataOrEmpty(context, META_GAME_ID);
    }

    public static String getTwitterConsumerKey(Context context) {
        return getMetaDataOrEmpty(context, META_TWITTER_CONSUMER_KEY);
    }

    public static String getTwitterConsumerSecret(Context context) {
        return getMetaDataOrEmpty(context, META_TWITTER_CONSUMER_SECRET);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 checks only that the package exists; NameNotFoundException means it is not
            // visible as installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    /**
     * Opens the website, at the API base URL, where the companion app is offered.
     */
    public static void openWebsite(Context context) {
        // If no app can view the URL, startActivity throws ActivityNotFoundException to the
        // caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.getBaseUrl()));
        // Needed because the context may be an application context, and starting an activity from
        // outside an activity without a new task fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openInstallPage(Context context) {
        openWebsite(context);
    }

    public static void promptInstallTordeRio(Context context) {
        openWebsite(context);
    }

    public static Account[] getGoogleAccounts(AccountManager accountManager) {
        // Only accounts of type com.google are returned, and the array may be empty.
        return accountManager.getAccountsByType("com.google");
    }

    public static String[] getAccountNames(Account[] accounts) {
        // Names keep the order of the accounts, and an empty array gives an empty array.
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    /**
     * Makes the app's resources and default locale use that language code.
     */
    @SuppressWarnings("deprecation")
    public static void setLocale(String code, Context context) {
        // Only the language part is set, so a code such as pt gives a locale with no country.
        Locale locale = new Locale(code);
        // Changes the default locale for the whole process. The date helpers pass Locale.US, so
        // they are not affected.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Changes the resources' current configuration object in place. updateConfiguration then
        // applies it, and only strings loaded afterwards use the new language.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // Dates: timestamps are ISO strings in UTC

    private static SimpleDateFormat isoFormat(String pattern) {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe and a shared
        // one could mix up parses. Locale.US keeps the digits ASCII whatever the default locale
        // is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatIsoDate(long millis) {
        // The long is boxed, and DateFormat.format(Object) takes a Number as epoch milliseconds.
        // The result is always UTC followed by a literal Z.
        return isoFormat(ISO_DATE_FORMAT).format(millis);
    }

    /**
     * Returns the time of an ISO timestamp with or without milliseconds, or 0 when it is not one.
     */
    public static long parseIsoDate(String iso) {
        try {
            // Fails on values without milliseconds, which then fall through to the second pattern.
            return isoFormat(ISO_DATE_FORMAT).parse(iso).getTime();
        } catch (ParseException e) {
            try {
                // parse needs only a leading match, so text after the seconds, such as Z or an
                // offset, is ignored and the time is read as UTC.
                return isoFormat(ISO_DATE_FORMAT_NO_MILLIS).parse(iso).getTime();
            } catch (ParseException e2) {
                // 0 marks an unreadable value, which cannot be told apart from the epoch itself.
                return 0;
            }
        }
    }

    /**
     * Text for a time relative to now, such as "5 minutes ago".
     */
    public static String formatRelativeTime(long millis) {
        // Uses MINUTE_IN_MILLIS as the smallest unit, so differences under a minute are shown in
        // minutes, not seconds. Future times read as in N minutes.
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * A length in seconds as minutes and seconds, such as "1:05".
     */
    public static String formatDuration(long seconds) {
        // There is no hour part: 65 gives 1:05, and 3600 gives 60:00.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    // Bitmaps

    /**
     * Decodes an image value as stored by DaoManager (base64 of a PNG; a compiled nine-patch
     * keeps its chunk). Null when there is no value.
     */
    public static Bitmap decodeBitmapFromBase64(String value) {
        // isEmpty covers both null and "".
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Invalid base64 throws IllegalArgumentException. Valid base64 that is not an image makes
        // decodeByteArray return null.
        byte[] data = Base64.decode(value, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap drawableToBitmap(String value) {
        return decodeBitmapFromBase64(value);
    }

    /**
     * Draws the drawable at its intrinsic size, or 1 pixel where it has none.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Colour drawables and others without a size report -1, which max turns into 1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Sets the drawable's bounds, which draw uses to size the picture. The bounds stay changed
        // for anyone else using the same drawable.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The power of two that brings the image's longest side down to MAX_IMAGE_SIZE or less.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        int inSampleSize = 1;
        // Only outWidth and outHeight are read, so the bounds must be decoded first. Integer
        // division on the longest side, for 4000 by 3000: 4000 and then 2000 exceed 1024, and 1000
        // fits, so the result is 4. Unfilled sizes such as 0 or -1 give 1.
        while (Math.max(options.outWidth, options.outHeight) / inSampleSize > MAX_IMAGE_SIZE) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Zero returns the same bitmap, not a copy. Any other angle returns a new bitmap and
        // leaves the input for the caller to recycle.
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the rotated pixels. At 90 or 270 degrees the result's width and
        // height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Turns a media store image upright, by the orientation the media store holds for it.
     */
    public static Bitmap rotateBitmapFromUri(Context context, Bitmap bitmap, Uri uri) {
        int degrees = 0;
        // The ORIENTATION column already holds degrees, so the value is used as it is.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
        // No cursor or no row leaves 0, so the bitmap comes back unrotated.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                degrees = cursor.getInt(0);
            }
            cursor.close();
        }
        return rotateBitmap(bitmap, degrees);
    }

    /**
     * Turns an image file's bitmap upright, by the file's EXIF orientation.
     */
    public static Bitmap rotateBitmapFromPath(Bitmap bitmap, String path) {
        int degrees = 0;
        try {
            // EXIF codes are not degrees, so each one is mapped below. A missing tag reads as
            // normal.
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transposed codes fall through to 0; only pure rotations are applied.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            // An unreadable file keeps 0 degrees.
            e.printStackTrace();
        }
        return rotateBitmap(bitmap, degrees);
    }

    /**
     * The path in the app's cache where the picked image is saved for sending; the same for the
     * same URI.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        // Named by the URI's last segment: a segment 42 gives image_42.jpg. A URI without a path
        // gives image_null.jpg, and two URIs ending in the same segment share one file.
        return new File(context.getCacheDir(), "image_" + uri.getLastPathSegment() + ".jpg")
                .getAbsolutePath();
    }

    public static String buildImageFileName(Context context, Uri uri) {
        return getFileNameFromUri(context, uri);
    }

    public static void saveBitmapAsJpg(String packageName, Bitmap bitmap, String path) {
        try {
            // Creates or truncates the file at the path; its directory must already exist.
            FileOutputStream output = new FileOutputStream(path);
            try {
                // JPEG at quality 90, which drops any alpha.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            } finally {
                output.close();
            }
        } catch (IOException e) {
            // Failures are only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * An eighth of the app's memory class, in bytes.
     */
    public static int getMemoryCacheSize(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes, so a class of 64 gives 64 * 1048576 / 8 = 8388608 bytes.
        return 1024 * 1024 * activityManager.getMemoryClass() / 8;
    }

    // Screen and views

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static int getScreenWidth(Context context) {
        return DeviceUtils.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return DeviceUtils.getScreenHeight(context);
    }

    public static int dpToPx(Context context, float dp) {
        return DeviceUtils.dpToPx(context, dp);
    }

    /**
     * A background of the pressed colour while pressed and transparent otherwise.
     */
    public static Drawable createColorSelector(int pressedColor) {
        // Transparent in the normal state, so the view's parent shows through until the view is
        // pressed.
        return ViewUtils.createSelector(pressedColor, Color.TRANSPARENT);
    }

    public static void setBackground(View view, Drawable drawable) {
        ViewUtils.setBackground(view, drawable);
    }

    public static void setViewBackground(View view, Drawable drawable) {
        ViewUtils.setBackground(view, drawable);
    }

    public static void assignViewId(View view) {
        ViewUtils.assignId(view);
    }

    /**
     * A view id unique in the app: View.generateViewId from API 17, else the next of a counter.
     */
    public static int nextViewId() {
        // Compares AppConstants.SDK_VERSION with API 17; below that, the shared counter supplies
        // the id.
        if (AppConstants.SDK_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        return NEXT_VIEW_ID.getAndIncrement();
    }

    public static String randomId() {
        // A random UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

}
