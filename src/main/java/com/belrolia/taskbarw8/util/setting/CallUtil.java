/*
 * Static helpers that query contacts and the call log through a ContentResolver. They collect
 * contact ids that have emails or phones, look up a contact id or display name by phone number,
 * read the newest call's number, and decode a contact's photo. Every cursor is released through
 * tryClose. Several helpers swallow errors and return a fallback such as -1, the given number or
 * null, while getLastCall lets query exceptions reach the caller.
 */
package com.belrolia.taskbarw8.util.setting;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class CallUtil {
	/**
	 * Call log table that getLastCall queries.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://call_log/calls");

	public static ArrayList<Long> getAllEmails(final Context ctx) {
		final ArrayList<Long> contacts = new ArrayList<Long>();
		final ContentResolver cr = ctx.getContentResolver();
		// Only CONTACT_ID is projected, so it is column 0. Each email row adds one id, so a
		// contact with two emails appears twice, and no duplicates are removed.
		final Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID }, null, null, null);
		if (emails != null) {
			try {
				while (emails.moveToNext()) {
					contacts.add(emails.getLong(0));
				}
			} catch (Throwable e) {
				// Return what was read so far
			}
		}
		tryClose(emails);
		return contacts;
	}

	public static ArrayList<Long> getAllPhones(final Context ctx) {
		final ArrayList<Long> contacts = new ArrayList<Long>();
		final ContentResolver cr = ctx.getContentResolver();
		// Same pattern as getAllEmails: one id per phone row, duplicates kept, column 0 is
		// CONTACT_ID.
		final Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID }, null, null, null);
		if (phones != null) {
			try {
				while (phones.moveToNext()) {
					contacts.add(phones.getLong(0));
				}
			} catch (Throwable e) {
				// Return what was read so far
			}
		}
		tryClose(phones);
		return contacts;
	}

	public static long getContactIdForNumber(final Context ctx, final String number) {
		long id = -1;
		// A null or empty number skips the lookup and returns -1.
		if (!TextUtils.isEmpty(number)) {
			final ContentResolver resolver = ctx.getContentResolver();
			// The number is URI-encoded so characters such as '+' or spaces survive as a single
			// path segment of the PhoneLookup filter URI.
			final Cursor cursor = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[] { PhoneLookup._ID }, null, null, null);
			try {
				// Only the first matching row is used. A null cursor throws here, and the catch
				// turns that into -1.
				id = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndexOrThrow(PhoneLookup._ID)) : -1;
			} catch (Exception e) {
				id = -1;
			} finally {
				tryClose(cursor);
			}
		}
		return id;
	}

	/**
	 * @param ctx
	 *            Context to open the ContentResolver
	 * @param number
	 *            The phone number (can be formatted or unformatted)
	 * @return the contact's display name if the number is in the contacts,
	 *         otherwise the number from parameter ("null" if it is empty)
	 */
	public static String getContactName(final Context ctx, final String number) {
		String contactName = "null";
		if (!TextUtils.isEmpty(number)) {
			Cursor cursor = null;
			// The number is set first, so any failure or missing match below leaves the number
			// itself as the result.
			contactName = number;
			try {
				final ContentResolver cr = ctx.getContentResolver();
				final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				cursor = cr.query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
				// A null cursor or an empty result keeps the number; otherwise column 0 is
				// DISPLAY_NAME.
				if (cursor != null && cursor.moveToFirst()) {
					contactName = cursor.getString(0);
				}
			} catch (Exception e) {
				// Fall back to the number
			} finally {
				tryClose(cursor);
			}
		}

		return contactName;
	}

	public static String getLastCall(Context context) {
		Cursor callsCursor = null;
		try {
			// LIMIT 1 is appended to the DATE DESC sort clause so only the newest call row comes
			// back.
			callsCursor = context.getContentResolver().query(CONTENT_URI, new String[] { CallLog.Calls.NUMBER }, null, null, CallLog.Calls.DATE + " DESC LIMIT 1");
			if (callsCursor != null && callsCursor.moveToFirst()) {
				return callsCursor.getString(0);
			}
			// An empty call log gives an empty string.
			return "";
		} finally {
			tryClose(callsCursor);
		}
	}

	public static Bitmap openDisplayPhoto(final Context ctx, final long contactId) {
		final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		InputStream input;
		// From ICS on, the extra true argument asks for the high-resolution display photo instead
		// of only the thumbnail.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			input = Contacts.openContactPhotoInputStream(ctx.getContentResolver(), contactUri, true);
		} else {
			input = Contacts.openContactPhotoInputStream(ctx.getContentResolver(), contactUri);
		}
		// A contact with no photo gives a null stream, and the method returns null.
		if (input != null) {
			try {
				// A decode error is swallowed and falls through to return null. The stream is
				// closed in finally either way.
				return BitmapFactory.decodeStream(input);
			} catch (Throwable e) {
			} finally {
				try {
					input.close();
				} catch (Throwable e) {}
			}
		}
		return null;
	}

	/**
	 * Skips null and already-closed cursors, so callers may pass a cursor from any outcome of a
	 * query.
	 */
	private static void tryClose(Cursor cursor) {
		if (cursor != null) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}
}
