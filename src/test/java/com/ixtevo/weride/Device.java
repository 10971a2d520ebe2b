package com.ixtevo.weride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.StoreStandIn;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ixtevo.weride.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host around the app under Robolectric, for the launcher and for tests: it runs MainActivity
 * and does what Android does for an app and Robolectric only records. It starts the services the
 * app starts (onCreate, onStartCommand; destroyed on stopService or when they stop themselves),
 * binds those it binds (the app's own through Robolectric's real bound services; the store's
 * billing service is {@link StoreStandIn}, the store stand-in), hands the activity the intents it
 * starts for itself, and runs the main looper while the app's worker threads finish. The device has
 * location on, the app's permissions granted, external storage mounted, and a contacts provider
 * ({@link DeviceContactsProvider}).
 * It creates nothing the app creates itself.
 *
 * <p>{@link #run(String)} takes one command line and answers what the screen shows afterwards, one
 * view a line. A test that uses it names {@code @Config(shadows = HostContextShadow.class)}.
 */
public final class Device {

	static final String STORE_PACKAGE = "com.android.vending";
	static final String STORE_BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	/** One step of the pump: real sleep and the same advance of the looper clock. */
	private static final long STEP_MS = 20;
	/** After each command the looper runs at least this long, and on while worker threads run. */
	private static final long SETTLE_MIN_MS = 150;
	private static final long SETTLE_MAX_MS = 15000;

	private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

	/** A service the app started, and the id of its last start. */
	private static final class Running {
		final ServiceController<? extends Service> controller;
		int lastStartId;

		Running(ServiceController<? extends Service> controller) {
			this.controller = controller;
		}
	}

	private final Application app;
	private String bindRealServices;
	private ActivityController<MainActivity> controller;
	private final Map<ComponentName, Running> services = new LinkedHashMap<>();
	private final List<String> events = new ArrayList<>();
	private final Set<String> notificationsSeen = new HashSet<>();
	private int toastsSeen;
	/** The latest intent the app started for another app (camera, gallery, ...). */
	private Intent lastOutside;
	private boolean finished;

	private Device(Application app) {
		this.app = app;
	}

	/** Prepares the device and starts MainActivity as the home screen's launcher icon would. */
	public static Device start() {
		return start(home());
	}

	/** The intent of the app's icon on the home screen. */
	private static Intent home() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	/** Prepares the device and starts MainActivity with that intent (e.g. a VIEW link it handles). */
	public static Device start(Intent launch) {
		Application app = RuntimeEnvironment.getApplication();
		if (!(Shadow.extract(app.getBaseContext()) instanceof HostContextShadow))
			throw new IllegalStateException("Device needs @Config(shadows = HostContextShadow.class)");
		HostContextShadow.calls.clear();
		ShadowToast.reset();
		Device d = new Device(app);
		d.prepare();
		d.controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		d.settle();
		return d;
	}

	private void prepare() {
		// The app's own services are bound for real: created, onBind, onServiceConnected.
		bindRealServices = System.getProperty(BIND_REAL_SERVICES);
		System.setProperty(BIND_REAL_SERVICES, "true");
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null)
				shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		if (!lm.isLocationEnabled())
			shadowOf(lm).setLocationEnabled(true);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			if (!lm.isProviderEnabled(provider))
				shadowOf(lm).setProviderEnabled(provider, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A phone the user touches is in touch mode: a list shows no selected row.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		Intent billing = new Intent(STORE_BILLING_ACTION).setPackage(STORE_PACKAGE);
		ComponentName store = new ComponentName(STORE_PACKAGE, StoreStandIn.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, store, new StoreStandIn(app));
	}

	public MainActivity activity() {
		return controller.get();
	}

	public boolean isFinished() {
		return finished;
	}

	// ---------------------------------------------------------------- commands

	/**
	 * Runs one command line (see README "Start") and answers the events it caused and the screen
	 * after it. A mistake in the command is answered with a line starting "! ".
	 */
	public String run(String line) {
		String cmd = line.trim();
		String arg = "";
		int sp = cmd.indexOf(' ');
		if (sp > 0) {
			arg = cmd.substring(sp + 1).trim();
			cmd = cmd.substring(0, sp);
		}
		String error = null;
		try {
			switch (cmd) {
			case "screen":
				break;
			case "click":
				error = click(arg);
				break;
			case "type": {
				int s = arg.indexOf(' ');
				error = type(s < 0 ? arg : arg.substring(0, s), s < 0 ? "" : arg.substring(s + 1));
				break;
			}
			case "enter":
				error = enter(arg);
				break;
			case "item":
			case "longitem": {
				String[] p = arg.split("\\s+");
				if (p.length != 2 || !p[1].matches("\\d+"))
					error = "usage: " + cmd + " <list id-name> <row>";
				else
					error = item(p[0], Integer.parseInt(p[1]), cmd.equals("longitem"));
				break;
			}
			case "swipe": {
				String[] p = arg.split("\\s+");
				if (p.length != 2 || !p[1].matches("left|right"))
					error = "usage: swipe <id-name> left|right";
				else
					error = swipe(p[0], p[1].equals("left"));
				break;
			}
			case "link": {
				int s = arg.indexOf(' ');
				error = s < 0 ? "usage: link <id-name> <text>" : link(arg.substring(0, s), arg.substring(s + 1).trim());
				break;
			}
			case "dialog":
				error = dialog(arg);
				break;
			case "back":
				back();
				break;
			case "location": {
				String[] p = arg.split("\\s+");
				if (p.length != 2)
					error = "usage: location <lat> <lon>";
				else
					location(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
				break;
			}
			case "contact": {
				String[] p = arg.split("\\s+");
				if (p.length < 3)
					error = "usage: contact <name> <phone> <mail>";
				else
					addContact(String.join(" ", Arrays.copyOf(p, p.length - 2)), p[p.length - 2], p[p.length - 1]);
				break;
			}
			case "photo":
				error = photo();
				break;
			case "push": {
				List<String> p = new ArrayList<>();
				for (Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(arg); m.find(); )
					p.add(m.group(1) != null ? m.group(1) : m.group(2));
				error = push(p.toArray(new String[0]));
				break;
			}
			case "notification":
				error = tapNotification();
				break;
			case "restart":
				restart();
				break;
			case "home":
				controller.pause().stop().saveInstanceState(new Bundle());
				break;
			case "return":
				controller.restart().resume();
				break;
			case "rotate":
				controller.recreate();
				break;
			case "wait":
				if (!arg.matches("\\d+"))
					error = "usage: wait <ms>";
				else
					waitFor(Long.parseLong(arg));
				break;
			default:
				error = "unknown command: " + cmd;
			}
			if (error == null && !cmd.equals("wait"))
				settle();
		} catch (NumberFormatException e) {
			error = "not a number: " + e.getMessage();
		}
		StringBuilder out = new StringBuilder();
		if (error != null)
			out.append("! ").append(error).append('\n');
		out.append(output());
		return out.toString();
	}

	/** The events since the last call (toasts, notifications, intents for other apps) and the screen. */
	public String output() {
		collectEvents();
		StringBuilder sb = new StringBuilder();
		for (String e : events)
			sb.append(e).append('\n');
		events.clear();
		sb.append(screen());
		return sb.toString();
	}

	/**
	 * Taps the view with that id name or, failing that, that text: the view or its clickable
	 * parent, else the list row it is in. "key k" (no view being "key k") taps the k-th view in
	 * screen order whose id name, text, description or class is key.
	 */
	public String click(String key) {
		View v = findScrolling(key, 0);
		int sp = key.lastIndexOf(' ');
		if (v == null && sp > 0 && key.substring(sp + 1).matches("[1-9]\\d*"))
			v = findScrolling(key.substring(0, sp), Integer.parseInt(key.substring(sp + 1)));
		if (v == null)
			return "no view '" + key + "' on the screen" + (topDialog() != null ? " (a dialog is on top)" : "");
		AdapterView<?> list = null;
		View row = v;
		View target = null;
		for (View cur = v; cur != null; ) {
			ViewParent p = cur.getParent();
			if (target == null && (cur.isClickable() || cur.hasOnClickListeners()))
				target = cur;
			if (p instanceof AdapterView) {
				list = (AdapterView<?>) p;
				row = cur;
				break;
			}
			cur = p instanceof View ? (View) p : null;
		}
		if (target != null) {
			if (!target.isEnabled())
				return "'" + key + "' is disabled";
			target.performClick();
		} else if (list != null) {
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
		return null;
	}

	/** Types text into the field with that id name, as a keyboard would (replacing its text). */
	public String type(String id, String text) {
		View v = find(id);
		if (!(v instanceof EditText))
			return v == null ? "no view '" + id + "' on the screen" : "'" + id + "' is not a text field";
		if (!v.isEnabled())
			return "'" + id + "' is disabled";
		EditText et = (EditText) v;
		et.requestFocus();
		et.setText(text);
		et.setSelection(et.getText().length());
		return null;
	}

	/** Presses and releases the Enter key on the view with that id name, as a phone's keyboard does. */
	public String enter(String id) {
		View v = find(id);
		if (v == null)
			return "no view '" + id + "' on the screen";
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		return null;
	}

	/** Clicks (or long-clicks) row `row` of a list; rows are numbered as the screen shows them. */
	public String item(String listId, int row, boolean longClick) {
		View v = find(listId);
		AdapterView<?> list = adapterViewOf(v);
		if (list == null)
			return v == null ? "no view '" + listId + "' on the screen" : "'" + listId + "' is not a list";
		if (row >= list.getCount())
			return "'" + listId + "' has " + list.getCount() + " rows";
		View rowView = rowView(list, row);
		long id = list.getItemIdAtPosition(row);
		if (!longClick) {
			list.performItemClick(rowView, row, id);
		} else if (list instanceof AbsListView) {
			// What a long press does on Android: the listener, else the context menu.
			try {
				Method m = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
				m.setAccessible(true);
				m.invoke(list, rowView, row, id);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		} else if (list.getOnItemLongClickListener() != null) {
			list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, id);
		}
		return null;
	}

	/** A swipe across a ViewPager: to the left brings the next page, to the right the previous one. */
	public String swipe(String id, boolean left) {
		View v = find(id);
		if (!(v instanceof ViewPager))
			return v == null ? "no view '" + id + "' on the screen" : "'" + id + "' is not a ViewPager";
		ViewPager pager = (ViewPager) v;
		pager.setCurrentItem(pager.getCurrentItem() + (left ? 1 : -1), false);
		return null;
	}

	/** Taps the clickable part (span) of a text view whose text contains that text, as LinkMovementMethod does. */
	public String link(String id, String text) {
		View v = find(id);
		if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned))
			return v == null ? "no view '" + id + "' on the screen" : "'" + id + "' has no links";
		Spanned s = (Spanned) ((TextView) v).getText();
		for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class))
			if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
				span.onClick(v);
				return null;
			}
		return "no link '" + text + "' in '" + id + "'";
	}

	/** Clicks the button or list item with that text in the dialog on top. */
	public String dialog(String text) {
		Dialog d = topDialog();
		if (d == null)
			return "no dialog is showing";
		if (d instanceof AlertDialog) {
			AlertDialog ad = (AlertDialog) d;
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				View b = ad.getButton(which);
				if (b != null && b.isShown() && matches(((TextView) b).getText(), text)) {
					b.performClick();
					return null;
				}
			}
			ListView lv = ad.getListView();
			if (lv != null && lv.getAdapter() != null) {
				for (int i = 0; i < lv.getCount(); i++) {
					Object item = lv.getItemAtPosition(i);
					if (item != null && matches(item.toString(), text)) {
						lv.performItemClick(rowView(lv, i), i, lv.getItemIdAtPosition(i));
						return null;
					}
				}
			}
		}
		if (find(text) == null)
			return "no '" + text + "' in the dialog";
		return click(text);
	}

	/**
	 * Answers the last activity the app started for a result as the camera or the gallery would
	 * with that picture: a capture (ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT) gets it written to the
	 * output and RESULT_OK; a pick gets RESULT_OK with the picture's file Uri. Answers the screen.
	 */
	public String answerPicture(java.io.File jpeg) {
		ShadowActivity.IntentForResult last = null;
		// Robolectric answers the newest first, and plain starts (request code -1) too.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(activity()).getNextStartedActivityForResult()) != null; )
			if (last == null && next.requestCode >= 0)
				last = next;
		if (last == null)
			return "! no activity was started for a result\n" + output();
		Intent data = null;
		Uri out = last.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(last.intent.getAction()) && out != null)
				java.nio.file.Files.copy(jpeg.toPath(), new File(out.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			else
				data = new Intent().setData(Uri.fromFile(jpeg));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(activity()).receiveResult(last.intent, Activity.RESULT_OK, data);
		settle();
		return output();
	}

	/** The back key: to the dialog on top, else to the activity. */
	public void back() {
		Dialog d = topDialog();
		if (d != null)
			d.onBackPressed();
		else
			activity().onBackPressed();
	}

	/**
	 * The user answers the app's latest camera or gallery request with a picture: a small JPEG is
	 * written where the camera was told to put it, or picked from the device's files, and the
	 * activity gets RESULT_OK for that request.
	 */
	public String photo() {
		Intent req = lastOutside;
		Intent inner = req == null ? null : req.getParcelableExtra(Intent.EXTRA_INTENT);
		boolean camera = req != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(req.getAction());
		if (!camera && (inner == null || !Intent.ACTION_PICK.equals(inner.getAction())))
			return "no camera or gallery is open";
		try {
			Uri out = camera ? (Uri) req.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : null;
			File file = out != null ? new File(out.getPath()) : File.createTempFile("gallery-", ".jpg", app.getCacheDir());
			Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.rgb(200, 60, 30));
			try (FileOutputStream os = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			}
			lastOutside = null;
			shadowOf(activity()).receiveResult(req, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(file)));
		} catch (IOException e) {
			return "cannot write the picture: " + e.getMessage();
		}
		return null;
	}

	/** A fix from the GPS and the network provider, as the device's location service gives it. */
	public void location(double lat, double lon) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? 5f : 30f);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** A contact in the phone's address book. */
	public void addContact(String name, String phone, String mail) {
		DeviceContactsProvider.add(app, name, phone, mail);
	}

	/**
	 * The app the activity started last for a result (camera, picture picker, share sheet)
	 * finishes with resultCode and data, as Android hands them back. Answers null, or why not
	 * when nothing waits for a result.
	 */
	public String answer(int resultCode, Intent data) {
		ShadowActivity.IntentForResult last = null;
		// Robolectric answers the newest first, and plain starts (request code -1) too.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(activity()).getNextStartedActivityForResult()) != null; )
			if (last == null && next.requestCode >= 0)
				last = next;
		if (last == null)
			return "no activity was started for a result";
		shadowOf(activity()).receiveResult(last.intent, resultCode, data);
		settle();
		return null;
	}

	/**
	 * A push as the push service delivers it: GCM's RECEIVE broadcast to the app (its
	 * GCMBroadcastReceiver), with each key and value as an extra. Answers null, or why not.
	 */
	public String push(String... extras) {
		if (extras.length == 0 || extras.length % 2 != 0)
			return "usage: push <key> <value> ...";
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		app.sendBroadcast(i);
		return null;
	}

	/**
	 * Taps the newest notification of the app, as the status bar does: its content intent is sent
	 * (an intent for MainActivity reaches it through onNewIntent) and an auto-cancel notification
	 * goes away. Answers null, or why not.
	 */
	public String tapNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification newest = null;
		for (StatusBarNotification sbn : nm.getActiveNotifications())
			if (newest == null || sbn.getPostTime() >= newest.getPostTime())
				newest = sbn;
		if (newest == null)
			return "no notification is showing";
		Notification n = newest.getNotification();
		if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
			nm.cancel(newest.getTag(), newest.getId());
		try {
			if (n.contentIntent != null)
				n.contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			return "the notification's intent was cancelled";
		}
		return null;
	}

	/** Ends the app as Android does when it is closed: the activity and its services go. */
	public void finish() {
		if (finished)
			return;
		if (controller != null && !activity().isDestroyed())
			controller.pause().stop().destroy();
		// Android releases the bindings a destroyed app leaves behind.
		for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
			app.unbindService(c);
		drain();
		for (Running r : services.values())
			r.controller.destroy();
		services.clear();
		if (bindRealServices == null)
			System.clearProperty(BIND_REAL_SERVICES);
		else
			System.setProperty(BIND_REAL_SERVICES, bindRealServices);
		finished = true;
	}

	/** The user closes the app and opens it again: MainActivity starts anew in the same process. */
	public void restart() {
		finish();
		// The closed activity's dialogs go with its window.
		ShadowDialog.reset();
		finished = false;
		lastOutside = null;
		System.setProperty(BIND_REAL_SERVICES, "true");
		controller = Robolectric.buildActivity(MainActivity.class, home()).setup();
	}

	// ---------------------------------------------------------------- the looper and services

	/** Runs the main looper until the app's worker threads are done (at least a moment). */
	public void settle() {
		pump(SETTLE_MIN_MS, SETTLE_MAX_MS, true);
	}

	/** Lets ms pass: background threads run, the looper clock and its due tasks follow. */
	public void waitFor(long ms) {
		pump(ms, ms, false);
	}

	private void pump(long minMs, long maxMs, boolean untilQuiet) {
		long start = System.nanoTime(), advanced = 0;
		drain();
		while (true) {
			// Both the workers' wall clock and the looper's clock pass the time, however slow the machine.
			long elapsed = Math.min((System.nanoTime() - start) / 1_000_000L, advanced);
			if (elapsed >= maxMs || (elapsed >= minMs && !(untilQuiet && workersBusy()))) {
				// What a worker posted just before it ended, and any worker that starts.
				drain();
				if (elapsed >= maxMs || !(untilQuiet && workersBusy()))
					break;
			}
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
			advanced += STEP_MS;
			drain();
		}
		if (!finished && activity().isFinishing()) {
			finish();
			events.add("app finished");
		}
	}

	/** Runs what is due on the main looper and the service calls it makes, until both are done. */
	private void drain() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 1000; i++) {
			main.idle();
			boolean ran = runServiceCalls() | deliverOwnActivityIntents();
			if (!ran && main.isIdle())
				return;
		}
	}

	/**
	 * Worker threads of the app that are still at work: the request threads (SyncHandler,
	 * billing), the chat's login/logout/send threads, and AsyncTask or IntentService threads
	 * while they run.
	 */
	private static boolean workersBusy() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!t.isAlive())
				continue;
			String n = t.getName();
			if (n.matches("Thread-\\d+") || n.equals("LoginRunnable") || n.equals("LogoutRunnable") || n.equals("SendRunnable"))
				return true;
			if ((n.startsWith("AsyncTask #") || n.startsWith("IntentService[")) && t.getState() == Thread.State.RUNNABLE)
				return true;
		}
		return false;
	}

	private boolean runServiceCalls() {
		boolean any = false;
		HostContextShadow.ServiceCall call;
		while ((call = HostContextShadow.calls.poll()) != null) {
			any = true;
			ComponentName cn = ownService(call.intent);
			if (cn == null) {
				events.add("service not found: " + describe(call.intent));
			} else if (call.start) {
				startService(cn, call.intent);
			} else {
				Running r = services.remove(cn);
				if (r != null) {
					log("service " + cn.getShortClassName() + " stopped");
					r.controller.destroy();
				}
			}
		}
		for (Iterator<Running> it = services.values().iterator(); it.hasNext(); ) {
			Running r = it.next();
			ShadowService s = shadowOf(r.controller.get());
			boolean all = s.getStopSelfId() == 0 && s.getStopSelfResultId() == 0;
			if (s.isStoppedBySelf() && (all || s.getStopSelfId() == r.lastStartId || s.getStopSelfResultId() == r.lastStartId)) {
				it.remove();
				log("service " + className(r.controller.get().getClass()) + " stopped itself");
				r.controller.destroy();
				any = true;
			}
		}
		return any;
	}

	private void startService(ComponentName cn, Intent intent) {
		Running r = services.get(cn);
		if (r == null) {
			try {
				Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
				r = new Running(Robolectric.buildService(cls, intent).create());
			} catch (ClassNotFoundException e) {
				events.add("service not found: " + cn.getClassName());
				return;
			}
			services.put(cn, r);
		}
		r.lastStartId++;
		log("service " + className(r.controller.get().getClass()) + " start " + r.lastStartId + ": " + describe(intent));
		r.controller.withIntent(intent).startCommand(0, r.lastStartId);
	}

	/** The host's own log line, beside the app's and the servers' output. */
	private static void log(String what) {
		System.out.println("[host] " + what);
	}

	/** The app's own service an intent names, or null. */
	private ComponentName ownService(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			if (ri != null && ri.serviceInfo != null)
				cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		return cn != null && cn.getPackageName().equals(app.getPackageName()) ? cn : null;
	}

	/**
	 * Intents the app starts for MainActivity (singleTop) reach it through onNewIntent; others
	 * would open another app and are listed as events.
	 */
	private boolean deliverOwnActivityIntents() {
		boolean any = false;
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			any = true;
			ComponentName cn = i.getComponent();
			if (cn != null && cn.getClassName().equals(MainActivity.class.getName()) && !finished) {
				controller.newIntent(i);
			} else {
				lastOutside = i;
				events.add("intent: " + describe(i));
			}
		}
		return any;
	}

	private void collectEvents() {
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			events.add("toast: " + oneLine(ShadowToast.getTextOfLatestToast()));
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Bundle x = n.extras;
			String s = "notification: " + oneLine(x.getCharSequence(Notification.EXTRA_TITLE)) + ": "
					+ oneLine(x.getCharSequence(Notification.EXTRA_TEXT));
			if (notificationsSeen.add(s + "@" + n.when))
				events.add(s);
		}
	}

	// ---------------------------------------------------------------- the screen

	/** What the screen shows: the activity's views, then each showing dialog's, one view a line. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if (finished) {
			return sb.append("== (no activity)\n").toString();
		}
		sb.append("== ").append(activity().getClass().getSimpleName()).append(" | ").append(fragments()).append('\n');
		ViewGroup content = (ViewGroup) activity().findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			dump(content.getChildAt(i), 0, sb);
		for (Dialog d : showingDialogs()) {
			sb.append("-- dialog ").append(className(d.getClass())).append('\n');
			dump(d.getWindow().getDecorView(), 1, sb);
		}
		return sb.toString();
	}

	/** The fragments on the screen, "tag=Class" each, nested ones after their parent. */
	public String fragments() {
		List<String> out = new ArrayList<>();
		collectFragments(activity().getSupportFragmentManager(), out);
		return String.join(", ", out);
	}

	/** The fragment on the screen with that tag, or null. */
	public Fragment fragment(String tag) {
		return findFragment(activity().getSupportFragmentManager(), tag);
	}

	private static Fragment findFragment(FragmentManager fm, String tag) {
		for (Fragment f : fm.getFragments()) {
			if (!shown(f))
				continue;
			if (tag.equals(f.getTag()))
				return f;
			Fragment inner = findFragment(f.getChildFragmentManager(), tag);
			if (inner != null)
				return inner;
		}
		return null;
	}

	private static void collectFragments(FragmentManager fm, List<String> out) {
		for (Fragment f : fm.getFragments()) {
			if (!shown(f))
				continue;
			String name = className(f.getClass());
			out.add(f.getTag() != null ? f.getTag() + "=" + name : name);
			collectFragments(f.getChildFragmentManager(), out);
		}
	}

	/** Added, not hidden, and its view on the screen (a fragment inside a hidden one is not). */
	private static boolean shown(Fragment f) {
		return f != null && f.isVisible() && f.getView().isShown();
	}

	private void dump(View v, int depth, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		boolean printed = worthPrinting(v);
		if (printed)
			line(sb, depth, describe(v));
		int inner = printed ? depth + 1 : depth;
		if (!(v instanceof ViewGroup))
			return;
		ViewGroup g = (ViewGroup) v;
		if (g instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) g;
			for (int i = 0; i < g.getChildCount(); i++) {
				View child = g.getChildAt(i);
				if (child.getVisibility() != View.VISIBLE)
					continue;
				line(sb, inner, "row " + rowName(list, list.getPositionForView(child)));
				dump(child, inner + 1, sb);
			}
			return;
		}
		for (View child : children(g))
			dump(child, inner, sb);
	}

	/** The row's position, and whether it is a header or a footer of a ListView. */
	private static String rowName(AdapterView<?> list, int pos) {
		if (list instanceof ListView) {
			ListView lv = (ListView) list;
			if (pos < lv.getHeaderViewsCount())
				return pos + " (header)";
			if (pos >= lv.getCount() - lv.getFooterViewsCount())
				return pos + " (footer)";
		}
		return String.valueOf(pos);
	}

	/** A ViewPager's children are its pages; only the current one is on the screen. */
	private static List<View> children(ViewGroup g) {
		List<View> out = new ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (g instanceof ViewPager && g.getWidth() > 0) {
				int left = c.getLeft() - g.getScrollX();
				if (left < 0 || left >= g.getWidth())
					continue;
			}
			out.add(c);
		}
		return out;
	}

	/** Views with an id of the app, a text or a description, and buttons; the framework's bare frames are left out. */
	private static boolean worthPrinting(View v) {
		String id = idName(v);
		if (id != null && id.startsWith("android:") && !(v instanceof TextView || v instanceof AdapterView || v instanceof ProgressBar))
			id = null;
		return id != null
				|| v instanceof TextView && ((TextView) v).getText().length() > 0
				|| v instanceof EditText
				|| v instanceof Button
				|| v instanceof AdapterView
				|| v.getContentDescription() != null && v.getContentDescription().length() > 0;
	}

	private static void line(StringBuilder sb, int depth, String text) {
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append(text).append('\n');
	}

	private static String describe(View v) {
		StringBuilder sb = new StringBuilder(className(v.getClass()));
		String id = idName(v);
		if (id != null)
			sb.append(" #").append(id);
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence text = tv.getText();
			if (tv.getTransformationMethod() instanceof PasswordTransformationMethod)
				text = "*".repeat(text.length());
			if (text.length() > 0 || v instanceof EditText)
				sb.append(" \"").append(oneLine(text)).append('"');
			if (v instanceof EditText && text.length() == 0 && tv.getHint() != null)
				sb.append(" hint=\"").append(oneLine(tv.getHint())).append('"');
		}
		if (v.getContentDescription() != null && v.getContentDescription().length() > 0)
			sb.append(" desc=\"").append(oneLine(v.getContentDescription())).append('"');
		if (v instanceof Checkable)
			sb.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
		if (v.isSelected())
			sb.append(" [selected]");
		if (!v.isEnabled())
			sb.append(" [disabled]");
		if (v instanceof AdapterView)
			sb.append(" (").append(((AdapterView<?>) v).getCount()).append(" rows)");
		return sb.toString();
	}

	private static String className(Class<?> c) {
		while (c.getSimpleName().isEmpty())
			c = c.getSuperclass();
		return c.getSimpleName();
	}

	private static String idName(View v) {
		int id = v.getId();
		if (id == View.NO_ID)
			return null;
		try {
			Resources r = v.getResources();
			String name = r.getResourceEntryName(id);
			return "android".equals(r.getResourcePackageName(id)) ? "android:" + name : name;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	private static String oneLine(CharSequence s) {
		return s == null ? "" : s.toString().replace("\n", "\\n");
	}

	private static String describe(Intent i) {
		StringBuilder sb = new StringBuilder(String.valueOf(i.getAction()));
		if (i.getComponent() != null)
			sb.append(" ").append(i.getComponent().flattenToShortString());
		if (i.getData() != null)
			sb.append(" ").append(i.getData());
		if (i.getType() != null)
			sb.append(" type=").append(i.getType());
		Bundle x = i.getExtras();
		if (x != null) {
			for (String k : x.keySet()) {
				Object val = x.get(k);
				sb.append(" ").append(k).append("=").append(val instanceof Intent ? "[" + describe((Intent) val) + "]" : oneLine(String.valueOf(val)));
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- finding views

	private List<Dialog> showingDialogs() {
		List<Dialog> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && !out.contains(d))
				out.add(d);
		return out;
	}

	private Dialog topDialog() {
		List<Dialog> ds = showingDialogs();
		return ds.isEmpty() ? null : ds.get(ds.size() - 1);
	}

	/**
	 * The view with that id name, else with that text or description. A showing dialog is modal:
	 * then only the dialog on top is searched.
	 */
	public View find(String key) {
		return find(key, 0);
	}

	/** With k > 0: the k-th view the screen prints whose id name, text, description or class is key. */
	private View find(String key, int k) {
		List<View> all = new ArrayList<>();
		Dialog top = topDialog();
		if (top != null)
			collect(top.getWindow().getDecorView(), all, k == 0);
		else if (!finished)
			collect(activity().findViewById(android.R.id.content), all, k == 0);
		for (View v : all)
			if (k > 0 && worthPrinting(v) && (key.equals(idName(v)) || v instanceof TextView && matches(((TextView) v).getText(), key)
					|| matches(v.getContentDescription(), key) || key.equals(className(v.getClass()))) && --k == 0)
				return v;
		if (k > 0)
			return null;
		for (View v : all)
			if (key.equals(idName(v)))
				return v;
		for (View v : all)
			if (v instanceof TextView && matches(((TextView) v).getText(), key))
				return v;
		for (View v : all)
			if (matches(v.getContentDescription(), key))
				return v;
		return null;
	}

	/** Shown views, a parent before its children; a FrameLayout's top child first when topFirst. */
	private static void collect(View v, List<View> out, boolean topFirst) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		out.add(v);
		if (!(v instanceof ViewGroup))
			return;
		List<View> kids = children((ViewGroup) v);
		if (topFirst && v instanceof FrameLayout)
			Collections.reverse(kids);
		for (View c : kids)
			collect(c, out, topFirst);
	}

	/** The view, else, as a finger would, each list on the screen scrolled down until it shows. */
	private View findScrolling(String key, int k) {
		View v = find(key, k);
		List<View> all = new ArrayList<>();
		if (v == null && topDialog() == null && !finished)
			collect(activity().findViewById(android.R.id.content), all, false);
		for (View l : all) {
			if (!(l instanceof AdapterView))
				continue;
			AdapterView<?> list = (AdapterView<?>) l;
			for (int last = -1; v == null && last < list.getLastVisiblePosition() && list.getLastVisiblePosition() < list.getCount() - 1; ) {
				last = list.getLastVisiblePosition();
				list.setSelection(last + 1);
				settleLayout(list);
				v = find(key, k);
			}
		}
		return v;
	}

	private static boolean matches(CharSequence s, String key) {
		return s != null && s.toString().trim().toLowerCase(Locale.ROOT).equals(key.trim().toLowerCase(Locale.ROOT));
	}

	private static AdapterView<?> adapterViewOf(View v) {
		if (v == null)
			return null;
		if (v instanceof PullToRefreshBase)
			v = ((PullToRefreshBase<?>) v).getRefreshableView();
		if (v instanceof AdapterView)
			return (AdapterView<?>) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				AdapterView<?> a = adapterViewOf(g.getChildAt(i));
				if (a != null)
					return a;
			}
		}
		return null;
	}

	/** The row's view on the screen, scrolled to if needed. */
	private View rowView(AdapterView<?> list, int row) {
		int first = list.getFirstVisiblePosition();
		if (row < first || row >= first + list.getChildCount()) {
			list.setSelection(row);
			settleLayout(list);
			first = list.getFirstVisiblePosition();
		}
		if (row >= first && row < first + list.getChildCount())
			return list.getChildAt(row - first);
		return list.getAdapter().getView(row, null, list);
	}

	private void settleLayout(View v) {
		v.requestLayout();
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
		drain();
	}
}
