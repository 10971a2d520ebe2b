package com.oblera.android.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class AndroidUtils {

	private static final String TAG = "AndroidUtils";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static byte[] stringToByteArray(String str) {
		return str.getBytes(UTF8);
	}

	/**
	 * Decodes the first length bytes as UTF-8.
	 */
	public static String byteArrayToString(byte[] bytes, int length) {
		return new String(bytes, 0, length, UTF8);
	}

	public static boolean isSameDateIgnoringTime(Date date1, Date date2) {
		if (date1 == null || date2 == null) return false;
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(date1);
		cal2.setTime(date2);
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	public static void logError(String tag, String message, Throwable e) {
		Log.e(tag, message != null ? message : "", e);
	}

	public static void showDialogError(Context ctx, String title, String message, String button) {
		new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, null)
				.show();
	}

	/**
	 * Opens the url in the browser. An address without a scheme gets "http://".
	 */
	public static void openBrowser(Context ctx, String url) {
		if (!url.contains("://")) url = "http://" + url;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No browser for " + url, e);
		}
	}

	public static void hideKeyboard(Context ctx, View view) {
		if (ctx == null || view == null) return;
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Context ctx, View view) {
		if (ctx == null || view == null) return;
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static float getDisplayDensity(Context ctx) {
		return ctx.getResources().getDisplayMetrics().density;
	}

	/**
	 * Display width in pixels.
	 */
	public static int getDisplayWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Gives a list placed inside a scroll view the height of all its rows, measured at the given
	 * width (pixels), plus dividers and padding. Sets it on the list's layout params and returns it.
	 */
	public static int setListViewHeightBasedOnChildren(ListView listView, int width) {
		ListAdapter adapter = listView.getAdapter();
		int count = adapter != null ? adapter.getCount() : 0;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(
				Math.max(0, width - listView.getPaddingLeft() - listView.getPaddingRight()), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		int height = listView.getPaddingTop() + listView.getPaddingBottom();
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			if (item.getLayoutParams() == null) {
				item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, heightSpec);
			height += item.getMeasuredHeight();
		}
		if (count > 1) height += listView.getDividerHeight() * (count - 1);

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params != null) {
			params.height = height;
			listView.setLayoutParams(params);
		}
		return height;
	}

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
		os.flush();
	}

	/**
	 * Writes the object with Java serialization to the app's private file filename. Failures are
	 * logged only.
	 */
	public static synchronized void serializeObject(Context ctx, String filename, Object object) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(ctx.openFileOutput(filename, Context.MODE_PRIVATE));
			out.writeObject(object);
		} catch (Exception e) {
			Log.e(TAG, "serializeObject " + filename, e);
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) { Log.e(TAG, "serializeObject " + filename, e); }
			}
		}
	}

	/**
	 * Reads back what serializeObject wrote, or null when the file is missing or unreadable.
	 */
	public static synchronized Object deserializeObject(Context ctx, String filename) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(ctx.openFileInput(filename));
			return in.readObject();
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			Log.e(TAG, "deserializeObject " + filename, e);
			return null;
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { Log.e(TAG, "deserializeObject " + filename, e); }
			}
		}
	}

	/**
	 * Creates a new empty JPEG file in the album folder of the shared pictures directory, for the
	 * camera to write into. Returns null when external storage is not mounted or the folder can't
	 * be made.
	 */
	public static File createImageFile(String albumName) throws IOException {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;

		File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
		if (!storageDir.isDirectory() && !storageDir.mkdirs()) return null;

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
	}

	/**
	 * File path of a picked image: the path of a file Uri, else the MediaStore DATA column. When no
	 * readable file stands behind the Uri, its content is copied to a file in the cache dir and
	 * that path is returned. Null if the content can't be read.
	 */
	public static String getImageRealPathFromURI(Context ctx, Uri contentUri) {
		if (contentUri == null) return null;
		if ("file".equals(contentUri.getScheme())) return contentUri.getPath();

		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column >= 0) {
					String path = cursor.getString(column);
					if (path != null && new File(path).canRead()) return path;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "getImageRealPathFromURI query " + contentUri, e);
		} finally {
			if (cursor != null) cursor.close();
		}

		InputStream is = null;
		OutputStream os = null;
		try {
			is = ctx.getContentResolver().openInputStream(contentUri);
			if (is == null) return null;
			File file = File.createTempFile("picked-", ".jpg", ctx.getCacheDir());
			os = new FileOutputStream(file);
			CopyStream(is, os);
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e(TAG, "getImageRealPathFromURI copy " + contentUri, e);
			return null;
		} finally {
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (IOException e) {
				Log.e(TAG, "getImageRealPathFromURI close", e);
			}
		}
	}

	/**
	 * Decodes the image file so that it fits within maxWidth x maxHeight, keeping its aspect ratio
	 * (a size of 0 or less means no limit). Returns null if the file is missing or not an image.
	 */
	public static Bitmap loadBitmapScaled(File file, int maxWidth, int maxHeight) {
		if (file == null || !file.exists()) return null;
		String path = file.getAbsolutePath();

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

		boolean limited = maxWidth > 0 && maxHeight > 0;
		// Decode at the largest power-of-two reduction that stays at or above the target size.
		int sampleSize = 1;
		if (limited) {
			float ratio = Math.max((float) bounds.outWidth / maxWidth, (float) bounds.outHeight / maxHeight);
			while (sampleSize * 2 <= ratio) sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) return null;

		if (limited && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
			float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
			int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
			int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
			if (scaled != bitmap) bitmap.recycle();
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * Turns the bitmap decoded from the file at path upright, as the file's EXIF orientation says.
	 * Without EXIF data the bitmap is returned as it is.
	 */
	public static Bitmap checkBitmapExif(String path, Bitmap bitmap) {
		if (bitmap == null) return null;
		int orientation;
		try {
			orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return bitmap;
		}

		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				return bitmap;
		}
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) bitmap.recycle();
		return rotated;
	}

	/**
	 * The bitmap as a JPEG of the given quality (0-100), Base64 encoded on one line.
	 */
	public static String encodeBitmapToBase64(Bitmap bitmap, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * A copy of the drawable resId with text drawn on it: textSize, x and y (the baseline) are in
	 * dp.
	 */
	public static Bitmap drawTextToBitmap(Context ctx, int resId, String text, int color, int textSize,
			Paint.Align align, int x, int y) {
		Resources resources = ctx.getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
		Bitmap.Config config = bitmap.getConfig();
		if (config == null) config = Bitmap.Config.ARGB_8888;
		bitmap = bitmap.copy(config, true);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize * scale);
		paint.setTextAlign(align);
		canvas.drawText(text, x * scale, y * scale, paint);
		return bitmap;
	}

	/**
	 * Shows the image file at path in the view, scaled to fit maxWidth x maxHeight and turned
	 * upright. Returns false, leaving the view as it was, when the file can't be decoded.
	 */
	public static boolean setImageViewPicture(ImageView imageView, String path, int maxWidth, int maxHeight) {
		File file = new File(path);
		Bitmap bitmap = loadBitmapScaled(file, maxWidth, maxHeight);
		if (bitmap == null) return false;
		imageView.setImageBitmap(checkBitmapExif(file.getAbsolutePath(), bitmap));
		return true;
	}

	/**
	 * Same, scaled to the view's size, or to the display's while the view has no size yet.
	 */
	public static boolean setImageViewPicture(ImageView imageView, File file) {
		DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
		int width = imageView.getWidth() > 0 ? imageView.getWidth() : metrics.widthPixels;
		int height = imageView.getHeight() > 0 ? imageView.getHeight() : metrics.heightPixels;
		return setImageViewPicture(imageView, file.getAbsolutePath(), width, height);
	}
}
