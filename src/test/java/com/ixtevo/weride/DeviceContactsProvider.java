/*
 * Backs a ContentProvider with a SQLite database of three tables: contacts, raw_contacts and data.
 * A raw-contact insert first creates a contacts row and links the new raw contact to it. A data
 * insert looks up that link, stores it on the data row and, for a structured name, copies data1
 * into the contact's display_name. The static add helper calls these inserts through the content
 * resolver, so the provider must be registered under the contacts authority first. Update and
 * delete throw.
 */
package com.ixtevo.weride;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's contacts for the host (Robolectric has no contacts provider): a small
 * ContactsContract provider on an in-memory database, registered by {@link Device} under
 * ContactsContract.AUTHORITY. Like the platform's, a raw contact inserted at raw_contacts gets its
 * contact; rows inserted at data (raw_contact_id, mimetype, data1) give the contact its name
 * (StructuredName), phones (Phone) and mails (Email). It answers the queries apps make of
 * contacts, data, data/phones and data/emails, with selection and projection.
 */
public class DeviceContactsProvider extends ContentProvider {

	private static final String CONTACTS = "contacts";
	private static final String RAW_CONTACTS = "raw_contacts";
	private static final String DATA = "data";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Passing a null database name makes the helper open an in-memory database, so contacts
		// last only as long as this helper. The version is fixed at 1, so onUpgrade never has work
		// to do.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Adds a contact as the phone's contacts app would: a raw contact and its data rows. */
	public static long add(Context ctx, String name, String phone, String mail) {
		// The provider ignores these empty values and creates both the contact and the raw contact
		// itself.
		Uri raw = ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
		long rawId = ContentUris.parseId(raw);
		insertData(ctx, rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
		insertData(ctx, rawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
		insertData(ctx, rawId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, mail);
		return rawId;
	}

	private static void insertData(Context ctx, long rawId, String mimeType, String value) {
		// A null or empty value adds no data row, so a contact added without a mail has no Email
		// row.
		if (value == null || value.length() == 0)
			return;
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		v.put(ContactsContract.Data.MIMETYPE, mimeType);
		v.put(ContactsContract.Data.DATA1, value);
		ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = table(uri);
		if (RAW_CONTACTS.equals(table)) {
			// The values are empty, and SQLite cannot insert a row with no columns. Naming
			// display_name as the null-column hack inserts NULL there instead.
			long contactId = db.insert(CONTACTS, "display_name", new ContentValues());
			ContentValues raw = new ContentValues();
			raw.put("contact_id", contactId);
			return ContentUris.withAppendedId(uri, db.insert(RAW_CONTACTS, null, raw));
		}
		// Only the bare data path accepts inserts; an insert at data/phones falls through to the
		// exception.
		if (DATA.equals(table) && isPlainDataUri(uri)) {
			// A missing raw_contact_id makes getAsLong return null, and unboxing it throws
			// NullPointerException.
			long rawId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
			Long contactId = contactOfRaw(db, rawId);
			if (contactId == null)
				throw new IllegalArgumentException("no raw contact " + rawId);
			ContentValues row = new ContentValues(values);
			row.put("contact_id", contactId);
			long id = db.insert(DATA, null, row);
			// Every StructuredName row overwrites display_name, so the last name inserted for a
			// contact wins.
			if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
				ContentValues name = new ContentValues();
				name.put("display_name", values.getAsString(ContactsContract.Data.DATA1));
				db.update(CONTACTS, name, "_id = ?", new String[] { String.valueOf(contactId) });
			}
			return ContentUris.withAppendedId(uri, id);
		}
		throw new UnsupportedOperationException("insert " + uri);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String table = table(uri);
		if (CONTACTS.equals(table)) {
			qb.setTables(CONTACTS);
		} else if (DATA.equals(table)) {
			// The join puts display_name on every data row. _id is mapped to data._id because both
			// tables have an _id column.
			qb.setTables("data JOIN contacts ON data.contact_id = contacts._id");
			Map<String, String> columns = new HashMap<>();
			for (String c : new String[] { "raw_contact_id", "contact_id", "mimetype", "data1", "data2", "display_name" })
				columns.put(c, c);
			columns.put("_id", "data._id AS _id");
			qb.setProjectionMap(columns);
			String path = uri.getPath();
			if (path.startsWith("/data/phones"))
				qb.appendWhere("mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
			else if (path.startsWith("/data/emails"))
				qb.appendWhere("mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
		} else {
			// Queries of raw_contacts or any other path return no cursor.
			return null;
		}
		// A null projection on data is replaced by every mapped column in a fixed order. A null
		// projection on contacts selects all of its columns.
		if (projection == null && DATA.equals(table))
			projection = new String[] { "_id", "raw_contact_id", "contact_id", "mimetype", "data1", "data2", "display_name" };
		Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update " + uri);
	}

	private static String table(Uri uri) {
		// The first path segment picks the table: data/emails gives "data". An empty path gives
		// "", which matches no table.
		return uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
	}

	private static boolean isPlainDataUri(Uri uri) {
		return uri.getPathSegments().size() == 1;
	}

	private static Long contactOfRaw(SQLiteDatabase db, long rawId) {
		Cursor c = db.query(RAW_CONTACTS, new String[] { "contact_id" }, "_id = ?", new String[] { String.valueOf(rawId) }, null, null, null);
		try {
			// Gives null when no raw contact has this id, so insert can reject the data row.
			return c.moveToFirst() ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}
}
