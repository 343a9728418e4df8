package com.velrebex.core.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.velrebex.core.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Avatars: remote ones shown in image views (lists and call screens), and the picked or captured
 * photo of the account.
 */
public final class AvatarUtil {

    /**
     * Longest side an avatar is decoded to, at most twice this before sampling stops.
     */
    private static final int AVATAR_SIZE = 512;
    private static final int TIMEOUT_MS = 15000;

    private static final ExecutorService sLoader = Executors.newFixedThreadPool(2);
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * The load each view waits for. Views are recycled, so only the latest load of a view may set
     * its image. Guarded by itself.
     */
    private static final Map<ImageView, AvatarLoad> sLoads = new HashMap<>();

    private AvatarUtil() {
    }

    /**
     * Shows the image at url in view once downloaded, replacing any earlier load of the same view.
     * A null or empty url shows no_avatar; a failed download leaves the view as it is. May be
     * called from any thread; the view is only touched on the main thread.
     */
    public static void loadAvatar(final ImageView view, final String url) {
        cancelLoadAvatar(view);
        final Bitmap cached = TextUtils.isEmpty(url) ? null : sCache.get(url);
        if (TextUtils.isEmpty(url) || cached != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (cached != null) {
                        view.setImageBitmap(cached);
                    } else {
                        view.setImageResource(R.drawable.no_avatar);
                    }
                }
            });
            return;
        }
        AvatarLoad load = new AvatarLoad(view, url);
        synchronized (sLoads) {
            sLoads.put(view, load);
            load.future = sLoader.submit(load);
        }
    }

    /**
     * Drops the pending load of view, so a late result cannot overwrite what is set next.
     */
    public static void cancelLoadAvatar(ImageView view) {
        AvatarLoad load;
        synchronized (sLoads) {
            load = sLoads.remove(view);
        }
        if (load != null && load.future != null) {
            load.future.cancel(true);
        }
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private static class AvatarLoad implements Runnable {
        private final ImageView view;
        private final String url;
        private volatile Future<?> future;

        AvatarLoad(ImageView view, String url) {
            this.view = view;
            this.url = url;
        }

        @Override
        public void run() {
            final Bitmap bitmap = download(url);
            if (bitmap != null) {
                sCache.put(url, bitmap);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (sLoads) {
                        if (sLoads.get(view) != AvatarLoad.this) {
                            return;
                        }
                        sLoads.remove(view);
                    }
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    private static Bitmap download(String url) {
        InputStream in = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            Logger.logW("loadAvatar " + url + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Initials of a name: the first letters of its first and last words in upper case, "John
     * Smith" gives "JS" and "john" gives "J".
     */
    public static String getShortName(String name) {
        String[] words = name.trim().split("\\s+");
        String initials = firstLetter(words[0]);
        if (words.length > 1) {
            initials += firstLetter(words[words.length - 1]);
        }
        return initials.toUpperCase();
    }

    private static String firstLetter(String word) {
        return word.isEmpty() ? "" : word.substring(0, Character.charCount(word.codePointAt(0)));
    }

    /**
     * Folder for the account's photos, created if missing: <app pictures>/<accountId>, or the app
     * pictures folder itself for a null account. Falls back to internal storage, so never null.
     */
    public static String mediaDirectoryForAccount(String accountId, Context context) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (base == null) {
            base = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        File dir = accountId != null ? new File(base, accountId) : base;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.logW("mediaDirectoryForAccount: cannot create " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * The photo in the file, down-sampled to avatar size and turned upright as its EXIF data says.
     * Null when it cannot be decoded.
     */
    public static Bitmap getResizedBitmap(String filePath) {
        if (filePath == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        try {
            return rotate(bitmap, new ExifInterface(filePath));
        } catch (IOException e) {
            return bitmap;
        }
    }

    /**
     * The photo from an open descriptor, which decoding leaves at its position, down-sampled to
     * avatar size as it is stored. Null when it cannot be decoded.
     */
    public static Bitmap getResizedBitmap(FileDescriptor fd) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * Opens the Uri read-only and decodes it as getResizedBitmap does. Null on any failure.
     */
    public static Bitmap getBitmapDescriptor(Context context, Uri uri) {
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            return pfd != null ? getResizedBitmap(pfd.getFileDescriptor()) : null;
        } catch (Exception e) {
            Logger.logW("getBitmapDescriptor " + uri + ": " + e);
            return null;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * File path of a picked image: a file Uri, a document of the external storage or media
     * providers, or a content Uri with a _data column. Null when no file path can be found.
     */
    @SuppressWarnings("deprecation")
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] docId = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                return "primary".equalsIgnoreCase(docId[0]) && docId.length > 1
                        ? Environment.getExternalStorageDirectory() + "/" + docId[1] : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && docId.length > 1) {
                return queryDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{docId[1]});
            }
            return null;
        }
        return "content".equalsIgnoreCase(uri.getScheme()) ? queryDataColumn(context, uri, null, null) : null;
    }

    @SuppressWarnings("deprecation")
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static int sampleSize(BitmapFactory.Options bounds) {
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= AVATAR_SIZE) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap rotate(Bitmap bitmap, ExifInterface exif) {
        int degrees;
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
