package com.ixtevo.weride;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.style.UpdateAppearance;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.chat.Command;
import com.ixtevo.weride.chat.CommandImage;
import com.ixtevo.weride.chat.CommandMessage;
import com.ixtevo.weride.chat.CommandRoute;
import com.ixtevo.weride.chat.CommandWeSpot;
import com.ixtevo.weride.fragments.ImageFragment;
import com.ixtevo.weride.interfaces.WROptionsDialogListener;
import com.ixtevo.weride.obj.Chat;
import com.ixtevo.weride.obj.Timestamps;
import com.ixtevo.weride.obj.User;
import com.oblera.android.lib.AndroidUtils;
import com.oblera.android.lib.database.Database;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide state and helpers. The logged-in user's id, name and distance units, the device
 * token, the profile-tip date and the chats' last commands live in mSharedPreferences, which
 * MainActivity.onCreate assigns (file "TwitterPrefs") before calling init, so they survive a
 * restart of the app.
 */
public class Globals {

	private static final String TAG = "Globals";

	/** Name of the preferences file that MainActivity assigns to mSharedPreferences. */
	private static final String PREFS_NAME = "TwitterPrefs";

	private static final String KEY_USER_ID = "user-id";
	private static final String KEY_USER_NAME = "user-name";
	private static final String KEY_USER_UNITS = "user-units";
	private static final String KEY_DEVICE_TOKEN = "device-token";
	private static final String KEY_PROFILE_TIP_DATE = "profile-tip-date";
	private static final String KEY_CHAT_LAST_COMMANDS = "chat-last-commands";
	private static final String KEY_CHAT_IMAGE_ID = "chat-last-image-id";

	/** Distance units as the server sends them: 0 kilometres, 1 miles. */
	private static final int UNITS_MILES = 1;
	private static final double METERS_PER_MILE = 1609.344;
	private static final double FEET_PER_METER = 3.2808399;

	/** Pictures are scaled to fit this box before they are sent. */
	private static final int PICTURE_MAX_WIDTH = 600;
	private static final int PICTURE_MAX_HEIGHT = 800;
	private static final int PICTURE_QUALITY = 70;

	/** Request code of a gallery pick; every screen's onActivityResult reads 1 as "picked". */
	private static final int REQUEST_CODE_PICK_PICTURE = 1;

	/**
	 * Route categories (routes and groups): 1 road, 2 off-road, 3 trail. No category strings or
	 * per-category pictures exist among the resources, so the labels are fixed here and every
	 * category uses the road-style badge.
	 */
	private static final String[] CATEGORY_NAMES = {"", "Road", "Off-road", "Trail"};
	private static final int[] CATEGORY_IMAGES = {0, R.drawable.ico_stylo_carretera, R.drawable.ico_stylo_carretera, R.drawable.ico_stylo_carretera};

	/** Kinds of public group (PublicCategoryID); 3 is the private group. */
	private static final String[] PUBLIC_CATEGORY_NAMES = {"Rider", "Pilot", "Adventure", "Private", "Moto club",
			"Workshop", "Brand", "Petrol station", "Restaurant", "Hotel"};
	private static final int PUBLIC_CATEGORY_PRIVATE = 3;

	public static final int MAP_PLYLINE_COLOR = Color.BLUE;
	public static final int MAP_PLYLINE_CURRENT_ROUTE_COLOR = Color.RED;

	/** Every use of the local database holds this lock. */
	public static final Object DatabaseLock = new Object();

	public static SharedPreferences mSharedPreferences = null;

	private static Timestamps timestamps = null;
	private static Location lastUserLocation = null;
	private static boolean weSpotActive = false;
	private static boolean showMapsDialog = true;
	private static final Map<String, String> chatLastCommands = new HashMap<String, String>();

	public interface URLClickedInterface {
		void OnURLClicked(String url);
	}

	/**
	 * Called by MainActivity once mSharedPreferences is set: loads the sync timestamps of the
	 * stored user.
	 */
	public static void init(Context ctx) {
		getPreferences(ctx);
		loadTimestamps(ctx);
	}

	//*****************************************************************************
	// User data
	//*****************************************************************************

	/**
	 * Stores the logged-in user; an empty id means nobody is logged in. A different user also
	 * gets its own timestamps.
	 */
	public static void setUserData(Context ctx, String userID, String userName, int units) {
		SharedPreferences prefs = getPreferences(ctx);
		if (prefs == null)
			return;
		String oldUserID = getUserID();
		SharedPreferences.Editor e = prefs.edit();
		e.putString(KEY_USER_ID, userID != null ? userID : "");
		e.putString(KEY_USER_NAME, userName != null ? userName : "");
		e.putInt(KEY_USER_UNITS, units);
		e.commit();
		if (!oldUserID.equals(getUserID()))
			loadTimestamps(ctx);
	}

	public static void setUserName(Context ctx, String userName) {
		SharedPreferences prefs = getPreferences(ctx);
		if (prefs == null)
			return;
		SharedPreferences.Editor e = prefs.edit();
		e.putString(KEY_USER_NAME, userName != null ? userName : "");
		e.commit();
	}

	public static String getUserID() {
		return getPreferenceString(KEY_USER_ID);
	}

	public static String getUserName() {
		return getPreferenceString(KEY_USER_NAME);
	}

	public static int getUserUnits() {
		return mSharedPreferences != null ? mSharedPreferences.getInt(KEY_USER_UNITS, 0) : 0;
	}

	/**
	 * Abbreviation of the user's units: km or mi when bigUnits, otherwise m or ft.
	 */
	public static String getUserUnitsStr(Context ctx, boolean bigUnits) {
		if (getUserUnits() == UNITS_MILES)
			return bigUnits ? "mi" : "ft";
		return bigUnits ? "km" : "m";
	}

	public static String getDeviceToken() {
		return getPreferenceString(KEY_DEVICE_TOKEN);
	}

	public static void setDeviceToken(String token) {
		if (mSharedPreferences == null)
			return;
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.putString(KEY_DEVICE_TOKEN, token != null ? token : "");
		e.commit();
	}

	/** Null until the user postponed the profile tip once. */
	public static Date getProfileTipDate(Context ctx) {
		SharedPreferences prefs = getPreferences(ctx);
		if (prefs == null || !prefs.contains(KEY_PROFILE_TIP_DATE))
			return null;
		return new Date(prefs.getLong(KEY_PROFILE_TIP_DATE, 0));
	}

	public static void setProfileTipDate(Context ctx, Date date) {
		SharedPreferences prefs = getPreferences(ctx);
		if (prefs == null)
			return;
		SharedPreferences.Editor e = prefs.edit();
		if (date == null)
			e.remove(KEY_PROFILE_TIP_DATE);
		else
			e.putLong(KEY_PROFILE_TIP_DATE, date.getTime());
		e.commit();
	}

	/** Privacy bits are set when the data is shown to everybody. */
	public static boolean checkUserPrivacy(int privacity, int mask) {
		return (privacity & mask) == mask;
	}

	/**
	 * Commercial countries are those with a WeShop storefront (see WeShopFragment), by the
	 * device's country.
	 */
	public static boolean isComercialCountry() {
		String country = Locale.getDefault().getCountry();
		return country.equals("ES") || country.equals("IT") || country.equals("FR") || country.equals("GB");
	}

	public static boolean isUserInArray(ArrayList<User> users, String userID) {
		return indexOfUser(users, userID) >= 0;
	}

	public static void removeUserInArray(ArrayList<User> users, String userID) {
		int index = indexOfUser(users, userID);
		while (index >= 0) {
			users.remove(index);
			index = indexOfUser(users, userID);
		}
	}

	private static int indexOfUser(ArrayList<User> users, String userID) {
		if (users == null || userID == null)
			return -1;
		for (int i = 0; i < users.size(); i++) {
			if (userID.equals(users.get(i).getUserID()))
				return i;
		}
		return -1;
	}

	//*****************************************************************************
	// State kept while the app runs
	//*****************************************************************************

	public static void setWeSpotActive(boolean active) {
		weSpotActive = active;
	}

	public static Location getLastUserLocation() {
		return lastUserLocation;
	}

	public static void setLastUserLocation(Location location) {
		lastUserLocation = location;
	}

	/** The Play Services error dialog of the map screens is shown once per run. */
	public static boolean getShowMapsDialog() {
		return showMapsDialog;
	}

	public static void clearShowMapsDialog() {
		showMapsDialog = false;
	}

	//*****************************************************************************
	// Chats
	//*****************************************************************************

	/**
	 * Remembers the text that the chat list shows for a chat whose last message has no text:
	 * the message itself, or the same sentence the chat history shows for a route, a picture
	 * or a WeSpot switch.
	 */
	public static void setChatLastCommand(Context ctx, Chat chat, Command c) {
		if (chat == null || c == null)
			return;
		String text = null;
		if (c instanceof CommandMessage) {
			text = ((CommandMessage) c).message;
		} else if (ctx != null) {
			if (c instanceof CommandRoute) {
				text = String.format(ctx.getString(R.string.pushChatRouteShared), c.userName, ((CommandRoute) c).routeTitle);
			} else if (c instanceof CommandImage) {
				text = String.format(ctx.getString(R.string.pushChatImageSent), c.userName);
			} else if (c instanceof CommandWeSpot) {
				boolean active = ((CommandWeSpot) c).weSpotActive;
				if (c.isMine)
					text = ctx.getString(active ? R.string.groupChatUserSwitchedONWeSpotMsg : R.string.groupChatUserSwitchedOFFWeSpotMsg);
				else
					text = String.format(ctx.getString(active ? R.string.pushChatWeSpotActivated : R.string.pushChatWeSpotDeactivated), c.userName);
			}
		}
		if (text != null) {
			synchronized (chatLastCommands) {
				chatLastCommands.put(chat.getChatID(), text);
			}
		}
	}

	public static String getChatLastCommand(Chat chat) {
		if (chat == null)
			return null;
		synchronized (chatLastCommands) {
			return chatLastCommands.get(chat.getChatID());
		}
	}

	public static void saveChatLastCommands(Context ctx) {
		SharedPreferences prefs = getPreferences(ctx);
		if (prefs == null)
			return;
		JSONObject json;
		synchronized (chatLastCommands) {
			json = new JSONObject(chatLastCommands);
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putString(KEY_CHAT_LAST_COMMANDS, json.toString());
		e.commit();
	}

	public static void loadChatLastCommands(Context ctx) {
		SharedPreferences prefs = getPreferences(ctx);
		if (prefs == null)
			return;
		synchronized (chatLastCommands) {
			chatLastCommands.clear();
			try {
				JSONObject json = new JSONObject(prefs.getString(KEY_CHAT_LAST_COMMANDS, "{}"));
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					chatLastCommands.put(key, json.optString(key));
				}
			} catch (Exception e) {
				WRLog.e(TAG, "loadChatLastCommands: " + e.getMessage());
			}
		}
	}

	/** A new positive id for a picture sent in a chat, unique on this device. */
	public static long getNewChatImageID(Context ctx) {
		SharedPreferences prefs = getPreferences(ctx);
		if (prefs == null)
			return System.currentTimeMillis();
		synchronized (Globals.class) {
			long id = prefs.getLong(KEY_CHAT_IMAGE_ID, 0) + 1;
			SharedPreferences.Editor e = prefs.edit();
			e.putLong(KEY_CHAT_IMAGE_ID, id);
			e.commit();
			return id;
		}
	}

	//*****************************************************************************
	// Local database
	//*****************************************************************************

	/** The current user's database, opened; close it with closeDatabase. */
	public static Database openDatabase(Context ctx) {
		return new DatabaseWeRide(ctx).open();
	}

	public static void closeDatabase(Database database) {
		if (database != null)
			database.close();
	}

	public static Timestamps getTimestamps() {
		return timestamps;
	}

	private static void loadTimestamps(Context ctx) {
		timestamps = new Timestamps();
		if (ctx == null || getUserID().length() == 0)
			return;
		try {
			timestamps.load(ctx.getApplicationContext());
		} catch (Exception e) {
			WRLog.e(TAG, "loadTimestamps: " + e.getMessage());
		}
	}

	//*****************************************************************************
	// Dialogs
	//*****************************************************************************

	public static void showDialog(Context ctx, int titleRes, String message) {
		if (!canShowDialog(ctx))
			return;
		new AlertDialog.Builder(ctx)
				.setTitle(titleRes)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	public static void showDialog(Context ctx, int titleRes, int messageRes) {
		if (!canShowDialog(ctx))
			return;
		showDialog(ctx, titleRes, ctx.getString(messageRes));
	}

	public static void showDialogWithButton(Context ctx, int titleRes, int messageRes, int buttonRes, DialogInterface.OnClickListener listener) {
		if (!canShowDialog(ctx))
			return;
		new AlertDialog.Builder(ctx)
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setPositiveButton(buttonRes, listener)
				.show();
	}

	public static void showDialogWithTwoButtons(Context ctx, int titleRes, int messageRes, int button1Res, int button2Res,
			DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		if (!canShowDialog(ctx))
			return;
		showDialogWithTwoButtons(ctx, titleRes, ctx.getString(messageRes), button1Res, button2Res, listener1, listener2);
	}

	/**
	 * The first button (positive) calls listener1 and the second (negative) calls listener2; a
	 * null listener only closes the dialog.
	 */
	public static void showDialogWithTwoButtons(Context ctx, int titleRes, String message, int button1Res, int button2Res,
			DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		if (!canShowDialog(ctx))
			return;
		new AlertDialog.Builder(ctx)
				.setTitle(titleRes)
				.setMessage(message)
				.setPositiveButton(button1Res, listener1)
				.setNegativeButton(button2Res, listener2)
				.show();
	}

	public static void showDialogWithOptionsList(Context ctx, int titleRes, CharSequence[] options, boolean cancelable, WROptionsDialogListener listener) {
		if (!canShowDialog(ctx))
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(titleRes);
		showOptionsList(builder, options, cancelable, listener);
	}

	public static void showDialogWithOptionsList(Context ctx, CharSequence[] options, boolean cancelable, WROptionsDialogListener listener) {
		if (!canShowDialog(ctx))
			return;
		showOptionsList(new AlertDialog.Builder(ctx), options, cancelable, listener);
	}

	private static void showOptionsList(AlertDialog.Builder builder, CharSequence[] options, boolean cancelable, final WROptionsDialogListener listener) {
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null)
					listener.onOptionClicked(which);
			}
		});
		builder.setCancelable(cancelable);
		builder.show();
	}

	/** Shows a cancelable spinner; the caller dismisses the returned dialog. */
	public static ProgressDialog showDialogWithSpinner(Context ctx, int messageRes) {
		return showDialogWithSpinner(ctx, messageRes, true);
	}

	public static ProgressDialog showDialogWithSpinner(Context ctx, int messageRes, boolean cancelable) {
		if (ctx == null)
			return null;
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setMessage(ctx.getString(messageRes));
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		if (canShowDialog(ctx))
			dialog.show();
		return dialog;
	}

	/** Logs the exception and tells the user what went wrong. */
	public static void handleException(Context ctx, String tag, Exception e) {
		WRLog.e(tag, String.valueOf(e));
		if (e != null)
			e.printStackTrace();
		if (!canShowDialog(ctx))
			return;
		String message = e != null ? e.getMessage() : null;
		if (message == null || message.length() == 0)
			showDialog(ctx, R.string.error, R.string.unknownErrorAlertMessage);
		else
			showDialog(ctx, R.string.error, message);
	}

	private static boolean canShowDialog(Context ctx) {
		if (ctx == null)
			return false;
		return !(ctx instanceof Activity) || !((Activity) ctx).isFinishing();
	}

	//*****************************************************************************
	// Screens and intents
	//*****************************************************************************

	/** Opens the picture full screen; a local file path is shown from the file. */
	public static void showImage(BaseActivity activity, String url) {
		if (activity == null || url == null || url.length() == 0)
			return;
		if (url.startsWith("/"))
			url = Uri.fromFile(new File(url)).toString();
		ImageFragment fr = new ImageFragment();
		fr.setUrl(url);
		WRUtils.FragmentTransition(activity, R.id.container, fr, "fragment-image", true);
	}

	/** Lets the user pick a picture; the fragment gets it in onActivityResult with request code 1. */
	public static void pictureChoose(Fragment fragment, Activity activity) {
		pictureChoose(fragment, activity, REQUEST_CODE_PICK_PICTURE);
	}

	/** Lets the user pick a picture; the fragment gets it in onActivityResult with that request code. */
	public static void pictureChoose(Fragment fragment, Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		fragment.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.selectPicture)), requestCode);
	}

	public static void enableLocationSettings(Context ctx) {
		startActivity(ctx, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public static void sendFileByMail(Context ctx, String subject, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/octet-stream");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		startActivity(ctx, Intent.createChooser(intent, ctx.getString(R.string.sendEmail)));
	}

	private static void startActivity(Context ctx, Intent intent) {
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (RuntimeException e) {
			WRLog.e(TAG, "startActivity: " + e.getMessage());
		}
	}

	/** versionName of the installed app, "" if unknown. */
	public static String getApplicationVersionName(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return info.versionName != null ? info.versionName : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDPsForMyDensity(Context ctx, int dps) {
		return (int) (dps * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	//*****************************************************************************
	// Units, dates and times
	//*****************************************************************************

	public static long getHoursInMilliseconds(int hours) {
		return hours * 3600000L;
	}

	/** Metres in the user's units with one decimal, e.g. 12345 gives "12.3 km" or "7.7 mi". */
	public static String formatDistance(Context ctx, int meters) {
		double value = getUserUnits() == UNITS_MILES ? meters / METERS_PER_MILE : meters / 1000.0;
		return String.format("%.1f %s", value, getUserUnitsStr(ctx, true));
	}

	/** Seconds as hours and minutes, the same text as the navigation timer: 3725 gives "01:02". */
	public static String formatTime(int seconds) {
		return getTimeStringFromTimestamp(seconds * 1000L, false);
	}

	/** Milliseconds as "HH:mm" or "HH:mm:ss"; hours are not limited to 24. */
	public static String getTimeStringFromTimestamp(long milliseconds, boolean withSeconds) {
		long totalSeconds = Math.max(0, milliseconds / 1000);
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds / 60) % 60;
		if (withSeconds)
			return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, totalSeconds % 60);
		return String.format(Locale.US, "%02d:%02d", hours, minutes);
	}

	/** The date in the device's short date format, "" for no date. */
	public static String formatDate(Context ctx, Date date) {
		if (date == null)
			return "";
		return android.text.format.DateFormat.getDateFormat(ctx).format(date);
	}

	/** Time of day for today's messages, the date for older ones. */
	public static String formatDateChat(Context ctx, Date date) {
		if (date == null)
			return "";
		if (DateUtils.isToday(date.getTime()))
			return android.text.format.DateFormat.getTimeFormat(ctx).format(date);
		return formatDate(ctx, date);
	}

	public static String capitalize(String s) {
		if (s == null || s.length() == 0)
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	//*****************************************************************************
	// Categories
	//*****************************************************************************

	public static String getCategoryDescription(Context ctx, int category) {
		return category > 0 && category < CATEGORY_NAMES.length ? CATEGORY_NAMES[category] : "";
	}

	/** Groups and timeline entries carry the category id as text. */
	public static String getCategoryDescription(Context ctx, String category) {
		return getCategoryDescription(ctx, parseCategory(category));
	}

	public static int getCategoryImageResId(int category) {
		return category > 0 && category < CATEGORY_IMAGES.length ? CATEGORY_IMAGES[category] : 0;
	}

	public static int getCategoryImageResId(String category) {
		return getCategoryImageResId(parseCategory(category));
	}

	/** Badge behind the category of a route row. */
	public static int getCategoryRouteListBgResId(int category) {
		return getCategoryImageResId(category);
	}

	/** Badge behind the category of a route shared in a forum or the timeline. */
	public static int getCategoryChatMessageListRouteBgResId(int category) {
		return getCategoryImageResId(category);
	}

	public static String getPublicCategoryDescription(Context ctx, String publicCategory) {
		int category = parseCategory(publicCategory);
		if (category == PUBLIC_CATEGORY_PRIVATE)
			return ctx.getString(R.string.privateGroup);
		return category >= 0 && category < PUBLIC_CATEGORY_NAMES.length ? PUBLIC_CATEGORY_NAMES[category] : "";
	}

	public static int getGroupPublicCategoryImageResId(String publicCategory) {
		return parseCategory(publicCategory) == PUBLIC_CATEGORY_PRIVATE ? R.drawable.group_type_private : R.drawable.group_type_public;
	}

	private static int parseCategory(String category) {
		try {
			return Integer.parseInt(category.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	//*****************************************************************************
	// Text
	//*****************************************************************************

	/**
	 * Puts value in place of the first %s of format, drawn in the given colour (and text size
	 * in sp when given). Without a %s the value is appended after a space.
	 */
	public static SpannableString getSpannableColor(String format, String value, int color) {
		return getSpannableColor(format, value, color, 0);
	}

	public static SpannableString getSpannableColor(String format, String value, int color, int textSizeSp) {
		if (format == null)
			format = "";
		if (value == null)
			value = "";
		int start = format.indexOf("%s");
		int placeholder = 2;
		if (start < 0) {
			start = format.indexOf("%1$s");
			placeholder = 4;
		}
		String text;
		if (start >= 0) {
			text = format.substring(0, start) + value + format.substring(start + placeholder);
		} else {
			text = format.length() > 0 ? format + " " + value : value;
			start = text.length() - value.length();
		}
		SpannableString s = new SpannableString(text);
		int end = start + value.length();
		if (end > start) {
			s.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (textSizeSp > 0)
				s.setSpan(new AbsoluteSizeSpan(textSizeSp, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}

	/** The text with the picture in front of it, for buttons and counters. */
	public static SpannableString getSpannableButtonLeftImg(Context ctx, int imageRes, int textRes) {
		return getSpannableButtonLeftImg(ctx, imageRes, ctx.getString(textRes));
	}

	public static SpannableString getSpannableButtonLeftImg(Context ctx, int imageRes, String text) {
		SpannableString s = new SpannableString("  " + (text != null ? text : ""));
		s.setSpan(new ImageSpan(ctx, imageRes, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	public static SpannableString getSpannableUnderline(Context ctx, int textRes) {
		SpannableString s = new SpannableString(ctx.getString(textRes));
		s.setSpan(new UnderlineSpan(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	/** Makes the first occurrence of clickableText in the view's text call the listener when tapped. */
	public static void clickify(TextView view, String clickableText, ClickSpan.OnClickListener listener) {
		if (view == null || clickableText == null || clickableText.length() == 0)
			return;
		CharSequence text = view.getText();
		int start = text.toString().indexOf(clickableText);
		if (start < 0)
			return;
		int end = start + clickableText.length();
		ClickSpan span = new ClickSpan(listener);
		if (text instanceof Spannable) {
			((Spannable) text).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString s = SpannableString.valueOf(text);
			s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.setText(s);
		}
		MovementMethod m = view.getMovementMethod();
		if (m == null || !(m instanceof LinkMovementMethod))
			view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/** Links and clickable parts of the view's text are drawn without underline. */
	public static void stripUnderlines(TextView view) {
		SpannableString s = new SpannableString(view.getText());
		ClickableSpan[] spans = s.getSpans(0, s.length(), ClickableSpan.class);
		for (ClickableSpan span : spans) {
			s.setSpan(new NoUnderlineSpan(), s.getSpanStart(span), s.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(s);
	}

	private static class NoUnderlineSpan extends CharacterStyle implements UpdateAppearance {
		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setUnderlineText(false);
		}
	}

	/** Makes the web addresses found in text tappable in the view, which already shows it. */
	public static void TextViewLinkUrls(Context ctx, TextView view, String text) {
		if (view == null || extractUrls(text) == null)
			return;
		Linkify.addLinks(view, Linkify.WEB_URLS);
	}

	/** The web addresses in text, or null when it has none. */
	public static List<String> extractUrls(String text) {
		if (text == null)
			return null;
		List<String> urls = new ArrayList<String>();
		Matcher m = Patterns.WEB_URL.matcher(text);
		while (m.find())
			urls.add(m.group());
		return urls.isEmpty() ? null : urls;
	}

	/**
	 * The HTML of an info post as text; its links call listener.OnURLClicked with their href.
	 * Pictures are left out (see fromHtmlImage).
	 */
	public static Spannable fromHtml(Context ctx, String html, final URLClickedInterface listener) {
		String source = html != null ? html.replaceAll("(?i)<img[^>]*>", "") : "";
		SpannableStringBuilder b = new SpannableStringBuilder(Html.fromHtml(source));
		URLSpan[] spans = b.getSpans(0, b.length(), URLSpan.class);
		for (URLSpan span : spans) {
			final String url = span.getURL();
			int start = b.getSpanStart(span);
			int end = b.getSpanEnd(span);
			int flags = b.getSpanFlags(span);
			b.removeSpan(span);
			b.setSpan(new ClickSpan(new ClickSpan.OnClickListener() {
				@Override
				public void onClick() {
					if (listener != null)
						listener.OnURLClicked(url);
				}
			}), start, end, flags);
		}
		return b;
	}

	/** The src of the first picture in the HTML, "" when there is none. */
	public static String fromHtmlImage(String html) {
		if (html == null)
			return "";
		Matcher m = Pattern.compile("<img[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
		return m.find() ? m.group(1) : "";
	}

	//*****************************************************************************
	// Pictures
	//*****************************************************************************

	/**
	 * The picture as a JPEG (quality 70, scaled to fit 600x800, upright) in Base64, as the server
	 * takes it. Null without a file, "" when it cannot be read.
	 */
	public static String getPictureToSend(Context ctx, File file) {
		if (file == null)
			return null;
		Bitmap bitmap = decodeOriented(file.getAbsolutePath(), PICTURE_MAX_WIDTH, PICTURE_MAX_HEIGHT);
		if (bitmap == null)
			return "";
		return AndroidUtils.encodeBitmapToBase64(bitmap, PICTURE_QUALITY);
	}

	/**
	 * Writes a scaled, upright JPEG copy of the picture beside it for the chat upload and returns
	 * its path, or "" when it cannot be read.
	 */
	public static String getScaledBitmap(File file) {
		if (file == null)
			return "";
		Bitmap bitmap = decodeOriented(file.getAbsolutePath(), PICTURE_MAX_WIDTH, PICTURE_MAX_HEIGHT);
		if (bitmap == null)
			return "";
		File scaled = new File(file.getParentFile(), "scaled_" + System.currentTimeMillis() + ".jpg");
		OutputStream out = null;
		try {
			out = new FileOutputStream(scaled);
			bitmap.compress(Bitmap.CompressFormat.JPEG, PICTURE_QUALITY, out);
			return scaled.getAbsolutePath();
		} catch (Exception e) {
			WRLog.e(TAG, "getScaledBitmap: " + e.getMessage());
			return "";
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				// nothing left to do
			}
		}
	}

	/** The picture turned upright as its EXIF orientation says, at most 1024 px a side. */
	public static Bitmap getOrientedBitmapFromPath(String path) {
		return decodeOriented(path, 1024, 1024);
	}

	private static Bitmap decodeOriented(String path, int maxWidth, int maxHeight) {
		if (path == null)
			return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int rotation = getExifRotation(path);
		int width = rotation % 180 == 0 ? bounds.outWidth : bounds.outHeight;
		int height = rotation % 180 == 0 ? bounds.outHeight : bounds.outWidth;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (width / (options.inSampleSize * 2) >= maxWidth || height / (options.inSampleSize * 2) >= maxHeight)
			options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return null;
		Matrix matrix = new Matrix();
		if (rotation != 0)
			matrix.postRotate(rotation);
		int w = rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
		int h = rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
		float scale = Math.min(1f, Math.min((float) maxWidth / w, (float) maxHeight / h));
		if (scale < 1f)
			matrix.postScale(scale, scale);
		if (matrix.isIdentity())
			return bitmap;
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static int getExifRotation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** The bitmap cut to a circle, with a white ring of borderWidth px when border is set. */
	public static Bitmap createCircleBitmap(Bitmap bitmap, boolean border, int borderWidth) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		float radius = size / 2f;
		canvas.drawCircle(radius, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		if (border && borderWidth > 0) {
			Paint ring = new Paint();
			ring.setAntiAlias(true);
			ring.setStyle(Paint.Style.STROKE);
			ring.setColor(Color.WHITE);
			ring.setStrokeWidth(borderWidth);
			canvas.drawCircle(radius, radius, radius - borderWidth / 2f, ring);
		}
		return output;
	}

	/** Downloads the URL into a temporary file; null if it fails. Not for the main thread. */
	public static File urlToFile(String url) {
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			in = connection.getInputStream();
			File file = File.createTempFile("image", ".jpg");
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
			return file;
		} catch (Exception e) {
			WRLog.e(TAG, "urlToFile: " + e.getMessage());
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
				// nothing left to do
			}
			if (connection != null)
				connection.disconnect();
		}
	}

	//*****************************************************************************
	// Preferences
	//*****************************************************************************

	/** mSharedPreferences, assigned from ctx if MainActivity has not done it yet. */
	private static SharedPreferences getPreferences(Context ctx) {
		if (mSharedPreferences == null && ctx != null)
			mSharedPreferences = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return mSharedPreferences;
	}

	private static String getPreferenceString(String key) {
		return mSharedPreferences != null ? mSharedPreferences.getString(key, "") : "";
	}
}
