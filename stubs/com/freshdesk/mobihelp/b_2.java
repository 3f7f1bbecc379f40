/*
 * Stand-in for the support desk library (com.freshdesk.mobihelp), which cannot be had here. It
 * opens no support screen; it only tells the user so with a toast.
 */
package com.freshdesk.mobihelp;

import android.content.Context;
import android.widget.Toast;

public class b_2 {

	/** Would open the support desk. */
	public static void a(Context context) {
		Toast.makeText(context, "The support desk is not part of this build.", Toast.LENGTH_LONG).show();
	}
}
