/*
 * Base for every API call. A subclass names its endpoint through getMethod, adds its fields in
 * fillRequestParams and reads the reply in processJSON. start spawns a worker thread that builds
 * the JSON body, posts it and decodes the reply into a ServerResponse. The worker then sends the
 * handler itself a message of 1 or 0, and handleMessage forwards that result to the delegate's
 * syncDone. cancel can run on another thread and aborts the stored request. Static helpers read
 * typed values from JSON nodes, with defaults for missing or null keys.
 */
package com.ixtevo.weride.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class SyncHandler extends SyncDefinitions {
	private Context ctx = null;
	private SyncHandlerDelegate delegate = null;
	/**
	 * Set by cancel or by an interrupted read; start clears it.
	 */
	private boolean cancelled = false;
	/**
	 * -1 means no server error code has been received; a failed server response copies its own
	 * code in.
	 */
	private int errorCode = -1;
	private String errorMessage = "";
	private HttpClient httpclient = null;
	/**
	 * Held only while a run is in flight, so cancel can abort it. doPost sets it, and syncDone or
	 * cancel clears it.
	 */
	private HttpPost request = null;
	private LoadType loadType = LoadType.Remote;

	public SyncHandler(Context ctx, SyncHandlerDelegate delegate) {
		this.ctx = ctx;
		this.delegate = delegate;
	}
	public SyncHandlerDelegate getDelegate() {
		return this.delegate;
	}
	public void setDelegate(SyncHandlerDelegate delegate) {
		this.delegate = delegate;
	}
	public boolean getCancelled() {
		return this.cancelled;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public String getErrorMessage() { return errorMessage; }
	public LoadType getLoadType() { return this.loadType; }
	public void setLoadType(LoadType value) { this.loadType = value; }
	public int getErrorCode() { return this.errorCode; }
	
	/**
	 * Suffix appended to the service path in getUrl. It is empty here, and each request type
	 * overrides it, for example with "/add_chat".
	 */
	String getMethod() {
		return "";
	}

	/**
	 * Base fields carried by every request. Overrides call super first and then add their own keys
	 * to the same object node.
	 */
	void fillRequestParams(ObjectMapper mapper, ObjectNode data) {
		data.put("Lang",ctx.getString(R.string.sendingLanguage));
		data.put("Version",2);
		data.put("AppVersion",Globals.getApplicationVersionName(ctx));
	}
	
	/**
	 * Called on the worker thread with the response's data node once the server reports success.
	 * Its return value becomes the success flag passed to the delegate.
	 */
	protected boolean processJSON(JsonNode data) {
		return true;
	}

	/**
	 * When this returns false for a successful response, receiveThreaded sends no message, so
	 * handleMessage and the delegate are not called for that run.
	 */
	boolean shouldProcessData(JsonNode data) {
		return true;
	}


	/**
	 * Booleans travel as 1 or 0, which matches booleanFromJSON, where only 1 counts as true.
	 */
	void setParamBool(String key, boolean val, ObjectNode data) {
		data.put(key, val ? 1 : 0);
	}
	void setParamDate(String key, Date val, ObjectNode data) {
		// A null date is sent as an empty string rather than left out.
		if(val == null) {
			data.put(key, "");
		} else {
	        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			data.put(key, formater.format(val));
		}
	}
	protected void setParamDateTime(String key, Date val, ObjectNode data) {
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		data.put(key, formater.format(val));
	}
	void setParamDouble(String key, double val, ObjectNode data) {
		// Always gives at least two decimals and at most seventeen. US symbols keep the separator
		// a point in any device locale, so 3.5 gives "3.50" and 1.23456 gives "1.23456". The value
		// is sent as a string.
		DecimalFormat df = new DecimalFormat("0.00###############", new DecimalFormatSymbols(Locale.US));
		data.put(key, df.format(val));
	}

	public static String stringFromJSON(String key, JsonNode node, String defValue) {
		JsonNode n = node.get(key);
		// A missing key and an explicit JSON null both give defValue. Any other node goes through
		// asText, so the number 5 gives "5".
		if(n != null && !(n instanceof com.fasterxml.jackson.databind.node.NullNode)) {
			return n.asText();
		} else {
			return defValue;
		}
	}
	public static String stringFromJSON(String key, JsonNode node) {
		return stringFromJSON(key,node,"");
	}
	/**
	 * True only when the key exists, is not null and reads as the integer 1. A missing key, null,
	 * 0, 2 or non-numeric text all give false.
	 */
	public static boolean booleanFromJSON(String key, JsonNode node) {
		boolean result = true;
		JsonNode n = node.get(key);
		if(n != null && !(n instanceof com.fasterxml.jackson.databind.node.NullNode)) {
			if(n.asInt(0) != 1)
				result = false;
		} else {
			result = false;
		}
		return result;
	}
	static int intFromJSON(String key, JsonNode node) {
		return intFromJSON(key, node, 0);
	}
	public static int intFromJSON(String key, JsonNode node, int defValue) {
		// asInt gives 0 for a present but non-numeric value, so defValue covers only missing or
		// null keys.
		JsonNode n = node.get(key);
		if(n != null && !(n instanceof com.fasterxml.jackson.databind.node.NullNode))
			return n.asInt();
		return defValue;
	}
	public static double doubleFromJSON(String key, JsonNode node) {
		return doubleFromJSON(key, node, 0);
	}
	/**
	 * The default also goes to asDouble, so non-numeric text yields defValue as well as a missing
	 * or null key.
	 */
	private static double doubleFromJSON(String key, JsonNode node, int defValue) {
		JsonNode n = node.get(key);
		if(n != null && !(n instanceof com.fasterxml.jackson.databind.node.NullNode))
			return n.asDouble(defValue);
		return defValue;
	}
	static Date dateFromJSON(String key, JsonNode node) {
		JsonNode n = node.get(key);
		if(n != null && !(n instanceof com.fasterxml.jackson.databind.node.NullNode)) {
			return parseJSONStringToDate(n.asText(), "yyyy-MM-dd");
		} else {
			return null;
		}
	}

	static Date dateTimeFromJSON(String key, JsonNode node) {
		JsonNode n = node.get(key);
		if(n != null && !(n instanceof com.fasterxml.jackson.databind.node.NullNode)) {
			return parseJSONStringToDate(n.asText(), "yyyy-MM-dd HH:mm:ss");
		} else {
			return null;
		}
	}
	
	private static Date parseJSONStringToDate(String text, String format) {
		Date date = null;
		try {
			// All-zero dates count as no date and give null without parsing. A string that fails
			// to parse also gives null, because the exception is swallowed.
			if (!text.equals("0000-00-00 00:00:00") && !text.equals("0000-00-00")) {
				SimpleDateFormat formater = new SimpleDateFormat(format, Locale.US);
				date = formater.parse(text);
			}
		} catch (Exception e) {
		}
		return date;
	}
	
	/**
	 * Returns the node under key whatever its type, or null for a missing key or JSON null.
	 * Callers must check that it is an array.
	 */
	static JsonNode arrayFromJSON(String key, JsonNode node) {
		JsonNode n = node.get(key);
		if(n != null && !(n instanceof com.fasterxml.jackson.databind.node.NullNode)) {
			return node.get(key);
		}
		return null;
	}

	/**
	 * Resets the cancelled flag, error code and error text so that a handler object can be started again.
	 */
	public void start() {
		cancelled = false;
		errorCode = -1;
		errorMessage = "";
		// The request runs on a new thread, and this handler is passed as the Handler that
		// receives the outcome message.
		new Thread() {
			public void run() {
				receiveThreaded(SyncHandler.this);
			}
		}.start();
	}
	/**
	 * Acts only while a request is stored, that is, after doPost has assigned it. Aborting makes
	 * the worker's pending I/O fail, and the run then ends in one of its catch blocks, which send
	 * 0.
	 */
	public synchronized void cancel() {
		if(request != null) {
			cancelled = true;
			request.abort();
			request = null;
			httpclient = null;
		}
	}
	/**
	 * Runs from handleMessage. The delegate receives the success flag and this handler, so it can
	 * read result and error fields from it.
	 */
	void syncDone(boolean success) {
		if(delegate != null)
			delegate.syncDone(success, this);
		request = null;
		httpclient = null;
	}
	private String getUrl() {
		// The base address comes from the "weride.api.base" system property or a fixed fallback
		// host. The service path and the getMethod suffix follow it.
		return System.getProperty("weride.api.base", "https://pro.api-host.example") + "/service/API_v2.0/index.php" + getMethod();
	}

	private void receiveThreaded(Handler handler) {
		ThreadSafeClientConnManager manager = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode data = mapper.createObjectNode();

			fillRequestParams(mapper, data);
			manager = newConnManager();
			HttpResponse response = doPost(manager, getUrl(), data);
			HttpEntity entity = response.getEntity();
			// A reply with no body counts as a failure.
			if (entity == null)
				handler.sendEmptyMessage(0);
			else {
				ServerResponse res;
				InputStream instream = entity.getContent();
				try {
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// The body is decompressed only when the server labels it gzip, which doPost
					// requests through Accept-Encoding.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        instream = new GZIPInputStream(instream);
					}
					// parseFromStream catches its own errors, so a malformed body arrives here as
					// a failed response rather than an exception.
					res = ServerResponse.parseFromStream(ctx, mapper, instream);
				} finally {
					instream.close();
				}

				// The server's message and code are kept for the delegate to read after
				// syncDone(false).
				if (!res.getSuccess()) {
					errorMessage = res.getMsg();
					errorCode = res.getErrorCode();
					handler.sendEmptyMessage(0);
				} else if (shouldProcessData(res.getData())) {
					handler.sendEmptyMessage(processJSON(res.getData()) ? 1 : 0);
				}
			}
		} catch (InterruptedIOException e) {
            // This block must come before the IOException block because InterruptedIOException is
            // a subclass of it. It marks the run cancelled and keeps the exception text.
            if (this instanceof SyncHandlerGetUserActivity)
                WRLog.e("SYNCHANDLER", "HA VUELTO A PETAR LO DE LOS THREADS!!!!!!!!!!!!");
			cancelled = true;
			errorMessage = "mensaje: " + e.getMessage();
			handler.sendEmptyMessage(0);
		} catch (IOException e) {
			// Other I/O failures get the localized server error text, not the raw exception
			// message.
			errorMessage = ctx.getString(R.string.serverErrorMessage);
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			errorMessage = e.getMessage();
			handler.sendEmptyMessage(0);
		} finally {
			// Each run shuts its own manager down, which releases its connections whatever the
			// outcome.
			if (manager != null)
				manager.shutdown();
		}
	}
	/**
	 * A new connection manager for every run; the run shuts it down when it ends.
	 */
	private ThreadSafeClientConnManager newConnManager() {
		// Plain sockets serve port 80 for http, and the default SSL factory serves port 443 for
		// https.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
				new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
	}
	/**
	 * Builds a new client on the run's connection manager. The request is kept in a field so
	 * that cancel can abort it.
	 */
	private HttpResponse doPost(ThreadSafeClientConnManager manager, String url, ObjectNode c) throws IOException {
		System.out.println("URL: " +  url);
		System.out.println("Request: " +  c.toString());
		HttpParams params = new BasicHttpParams();
		HttpClient client = new DefaultHttpClient(manager,params);

		HttpPost post = new HttpPost(url);
        post.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; >Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
        post.setHeader("Accept", "application/json");
        post.addHeader("Accept-Encoding", "gzip");

		post.setHeader("Content-Type", "application/json;charset=UTF-8");
		post.setEntity(new StringEntity(c.toString(), "UTF-8"));

		// Both fields are assigned under the lock that cancel holds, and before execute, so a
		// cancel during the blocking call finds the request and aborts it.
		synchronized (this) {
			httpclient = client;
			request = post;
		}
		// Blocks the worker thread until a response arrives or abort is called.
		return client.execute(post);
	}
	
	@Override
	public void handleMessage(Message msg) {
		// 1 is the success code sent by receiveThreaded, and 0 covers every failure path.
		syncDone(msg.what == 1);
	}

	public enum LoadType {
		Local,
		Remote
	}
}
