/*
 * Converts bitmaps to PNG byte arrays and back, so images can be kept as bytes. A null bitmap or a
 * null or empty array gives null in either direction.
 */
package com.belrolia.taskbarw8.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
	public static byte[] toByte(Bitmap bm) {
		if (bm == null) {
			return null;
		} else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			return byteArray;
		}
	}

	public static Bitmap fromByte(byte[] byteArray) {
		Bitmap bmp = null;
		if (byteArray == null || byteArray.length == 0) {
			return null;
		}
		try {
			// Any throwable during decoding, including running out of memory, is swallowed, and
			// null is returned.
			bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		} catch (Throwable e) {
		}
		return bmp;
	}
}
