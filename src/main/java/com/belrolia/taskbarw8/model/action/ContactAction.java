/*
 * Shortcut to a contact, held as a contacts id plus an optional phone number. A tap views the
 * contact's entry by id and falls back to dialing the number. CallUtil supplies the label by
 * number and the photo by id. flatten and unflatten save it as "id@number", and equals matches on
 * the id and the number.
 */
package com.belrolia.taskbarw8.model.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.util.setting.CallUtil;

public class ContactAction extends Action {
	/**
	 * -1 means no id; loadIcon then skips the photo lookup.
	 */
	private long idContact;
	protected String mContact;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private long timeContact;

	public ContactAction() {
		super(9);
		idContact = -1;
	}

	@SuppressWarnings("deprecation")
	public boolean equals(Object object) {
		boolean bolRet = false;

		if (object instanceof ContactAction) {
			ContactAction action = (ContactAction) object;
			// Equal when ids match and the numbers match exactly or per PhoneNumberUtils.compare.
			// A contact without a number, which flattens to the id alone, equals only another one.
			if ((action.getIdContact() == this.idContact)) {
				if (TextUtils.isEmpty(mContact)) {
					bolRet = TextUtils.isEmpty(action.mContact);
				} else {
					if (mContact.equals(action.mContact) || PhoneNumberUtils.compare(mContact, action.mContact)) {
						bolRet = true;
					}
				}
			}
		} else {
			bolRet = super.equals(object);
		}

		return bolRet;
	}

	/**
	 * Any throw from the view attempt leads to a dial intent with the stored number; if that fails
	 * too, a toast shows the error message.
	 */
	public void execute(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_URI, "" + idContact));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Throwable e) {
			try {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + mContact));
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(callIntent);
			} catch (Exception ex) {
				Toast.makeText(context, "Err: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public String flatten() {
		// Id 7 with number "123" flattens to "7@123". Without a number it is just "7", which
		// unflatten reads back as the id alone.
		return TextUtils.isEmpty(mContact) ? "" + this.idContact
				: idContact + "@" + mContact;
	}

	public String getContactInfo(Context context) {
		return mContact;
	}

	public Drawable getIcon(Context context, int display) {
		return loadIcon(context);
	}

	public long getIdContact() {
		return idContact;
	}

	@Override
	public String getLabel(Context context) {
		// The name is resolved from the phone number, not from idContact.
		return CallUtil.getContactName(context, getContactInfo(context));
	}

	public long getTimeContact() {
		return timeContact;
	}

	@Override
	public Drawable loadIcon(Context context) {
		Bitmap bmp;
		// Falls back to default_contact_photo when there is no id or CallUtil returns no bitmap.
		if (getIdContact() != -1) {
			bmp = CallUtil.openDisplayPhoto(context, idContact);
			if (bmp != null) {
				return new BitmapDrawable(context.getResources(), bmp);
			}
		}
		return context.getResources().getDrawable(R.drawable.default_contact_photo);
	}

	public void setContact(String contact) {
		this.mContact = contact;
	}

	public void setIdContact(long idContact) {
		this.idContact = idContact;
	}

	public void setTimeContact(long timeContact) {
		this.timeContact = timeContact;
	}

	@Override
	public void unflatten(String string) {
		if (!TextUtils.isEmpty(string)) {
			String[] parts = string.split("@");
			if (parts.length >= 2) {
				setIdContact(Long.parseLong(parts[0]));
				setContact(parts[1]);
			} else if (parts.length == 1) {
				// With no number in the text, mContact keeps whatever value it already had.
				setIdContact(Long.parseLong(parts[0]));

			}
		}
	}
}
