/*
 * Downloads network images over HTTP and shows them as Drawables, saving each download as a temp
 * file in the context's cache directory. A url-to-file-path map, saved and reloaded through
 * AndroidUtils serialization, lets this and later instances reuse those files. fetchDrawable is
 * the blocking path: look up the map, decode a cached file on a hit, otherwise download, record,
 * persist and decode. fetchDrawableOnThread tries the cache on the calling thread, and otherwise
 * runs fetchDrawable on a new thread and posts the result back to the caller's thread, to either
 * an ImageView or a delegate. The map is shared between threads and every access locks on it.
 */
package com.oblera.android.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fetch and cache network images as Drawables.
 *
 */
public class DrawableManager {

    /** Serialized file name */
    private static final String SERIALIZE_FILENAME = "DrawableManager";
    /** Map to store images's urls and locations */
    private Map<String, String> drawableMap = null;
    /** A reference to the enclosing context */
    private Context ctx;

    /**
     * Class constructor
     *
     * @param toContext Method's toContext
     */
    public DrawableManager(Context toContext) {
        ctx = toContext;
        // Load from file
        Object tmp = AndroidUtils.deserializeObject(ctx, SERIALIZE_FILENAME);

        // The stored object is adopted only if it is a Map; its key and value types are not
        // checked, so its entries are later read as Strings.
        if (tmp != null && tmp instanceof Map) {
            drawableMap = (Map) tmp;
        }
        // This covers both no stored file and a stored object that is not a Map, so drawableMap is
        // never null after construction, which the synchronized blocks need.
        if (drawableMap == null) {
            drawableMap = new HashMap<String, String>();
        }
    }

    /** Fetch image's bitmap
     *
     * @param url Address of the image
     * @param maxWidth Maximum width the image should have
     * @param maxHeight Maximum height the image should have
     * @return The image as a Drawable, or null if it could not be fetched
     */
    public Drawable fetchDrawable(String url, int maxWidth, int maxHeight) {
        InputStream is = null;

        String cached;
        // Several worker threads may run fetchDrawable at once, so even reads lock the shared map.
        synchronized (drawableMap) {
            cached = drawableMap.get(url);
        }
        if (cached != null) {
            File f = new File(cached);

            // A stale entry, whose file is gone or fails to decode to a bitmap, falls through to a
            // fresh download that overwrites the entry.
            if (f.exists()) {
                // Load from cache
                Bitmap bmp = AndroidUtils.loadBitmapScaled(f, maxWidth, maxHeight);
                if (bmp != null) {
                    return new BitmapDrawable(ctx.getResources(), bmp);
                }
            }
        }

        Log.d(getClass().getSimpleName(), "image url:" + url);
        Drawable drawable = null;
        try {
            is = fetch(url);
            // Save to temporary file
            File file = File.createTempFile("dm-", "", ctx.getCacheDir());
            // Each download gets a new uniquely named "dm-" file, so fetching the same URL twice
            // leaves the older file on disk and the map points only at the newest one.
            OutputStream os = new FileOutputStream(file);
            try {
                AndroidUtils.CopyStream(is, os);
            } finally {
                // If the copy throws, the map update below is skipped, so a partly written file is
                // never recorded.
                os.close();
            }

            // Putting and saving under one lock keeps the persisted snapshot equal to the map and
            // stops another thread changing it mid-write.
            synchronized (drawableMap) {
                // Add to cache
                drawableMap.put(url, file.getAbsolutePath());

                // Save to cache
                AndroidUtils.serializeObject(ctx, SERIALIZE_FILENAME, drawableMap);
            }

            // The bitmap is decoded from the saved file, since the network stream was already
            // consumed by the copy.
            Bitmap bmp = AndroidUtils.loadBitmapScaled(file, maxWidth, maxHeight);
            drawable = new BitmapDrawable(ctx.getResources(), bmp);

            Log.d(getClass().getSimpleName(), "got a thumbnail drawable: " +
                drawable.getBounds() + ", " + drawable.getIntrinsicHeight() + "," +
                drawable.getIntrinsicWidth() + ", " + drawable.getMinimumHeight() + ","
                + drawable.getMinimumWidth());
        }
        catch (Exception e) {
            // Any failure (network, file or decode) is logged and reported only as a null result.
            Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
            drawable = null;
        }
        finally {
            // The stream is closed on success and failure alike; a close error is ignored because
            // the result is already decided.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        return drawable;
    }

    /**
     * Passes a null delegate, so the image is set directly on imageView.
     */
    public void fetchDrawableOnThread(final String url, final ImageView imageView, final int maxWidth, int maxHeight) {
        fetchDrawableOnThread(url, imageView, maxWidth, maxHeight, null);
    }

    public void fetchDrawableOnThread(final String url, final ImageView imageView, final int maxWidth,
            final int maxHeight, final DrawableManagerDelegate del) {

        String cached;
        synchronized (drawableMap) {
            cached = drawableMap.get(url);
        }
        // A cache hit is served synchronously on the calling thread and no thread is started.
        if (cached != null) {
            File f = new File(cached);

            if (f.exists()) {
                if (del != null) {
                    Bitmap bmp = AndroidUtils.loadBitmapScaled(f, maxWidth, maxHeight);
                    if (bmp != null) {
                        del.imageDownloaded(new BitmapDrawable(ctx.getResources(), bmp));
                        return;
                    }
                } else {
                    // A false result falls through to a download, the same as a missing file.
                    if (AndroidUtils.setImageViewPicture(imageView, f.getAbsolutePath(), maxWidth, maxHeight))
                        return;
                }
            }
        }

        // The Handler binds to the calling thread's Looper, so the callback runs on that thread;
        // the calling thread must have a Looper, such as the UI thread.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override public boolean handleMessage(Message message) {
                // message.obj is null when fetchDrawable failed, and is passed on as null.
                if (del == null)
                    imageView.setImageDrawable((Drawable) message.obj);
                else
                    del.imageDownloaded((Drawable) message.obj);
                return true;
            }
        });

        // One new thread per call keeps the blocking download off the caller's thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Drawable drawable = fetchDrawable(url, maxWidth, maxHeight);
                Message message = handler.obtainMessage(1, drawable);
                handler.sendMessage(message);
            }
        };

        thread.start();
    }

    /**
     * A new HTTP client is made per request; the returned stream belongs to the caller, which must
     * close it.
     */
    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }
}
