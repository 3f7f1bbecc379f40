/*
 * Static helpers for the taskbar app. They turn lists of action ids and of strings into delimited
 * strings and back, start, stop or restart TaskbarService according to Config, and read bookmarks,
 * contacts, calls and SMS from content providers into BookMarkAction and ContactAction lists.
 * Other helpers load app and resource icons and labels, build and post the ongoing notification
 * whose icon follows the configured style and battery level, and kill running processes that are
 * not on the black list. Config and NOTIFICATION_ID are the shared state, and each provider query
 * closes its cursor through tryClose in a finally block.
 */
package com.belrolia.taskbarw8.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.Action;
import com.belrolia.taskbarw8.model.ActionFactory;
import com.belrolia.taskbarw8.model.action.BookMarkAction;
import com.belrolia.taskbarw8.model.action.ContactAction;
import com.belrolia.taskbarw8.service.ControlService;
import com.belrolia.taskbarw8.service.TaskbarService;
import com.belrolia.taskbarw8.util.setting.CallUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Util {
    /**
     * Id passed to notify in updateNotification, so each new post replaces the notification
     * already shown under this id instead of adding another.
     */
    public static int NOTIFICATION_ID = 1011011;
    
    /**
     * Joins action ids with "@" between them and none at the end: ids 3, 7 and 12 give "3@7@12",
     * and an empty list gives an empty string. convertToAction parses this format back.
     */
    public static String actionConvertToString(ArrayList<Action> src) {
	String res = new String();
	for(int i=0; i< src.size();i++) {
	    Action act = src.get(i);
	    // The last id is appended without a separator, so splitting on "@" yields exactly one
	    // piece per action.
	    if(i == src.size()-1) {
		res += String.valueOf(act.getId());
	    } else {
		res += String.valueOf(act.getId()) + "@";
	    }
	}
	return res;
    }
    
    /**
     * Start or stop the taskbar service depending on the config
     * 
     * @param context
     */
    public static void controllApp(Context context) {
	// The enabled flag read from Config decides which way the service goes, so this can be called
	// after any settings change to bring the service in line.
	if (Config.get(context).isEnabled()) {
	    context.startService(new Intent(context, TaskbarService.class));
	} else {
	    context.stopService(new Intent(context, TaskbarService.class));
	}
    }
    
    /**
     * Splits on "@", builds each action through ActionFactory and keeps it only if it reports
     * feature support and the current SDK lies in its range. Any throwable for a piece, such as a
     * non-numeric id, is swallowed and that id is dropped, so the result can be shorter than the
     * input. An empty string splits into one empty piece, parseInt fails, and the result is an
     * empty list.
     */
    public static ArrayList<Action> convertToAction(String src) {
	ArrayList<Action> lstAction = new ArrayList<Action>();
	String[] arrAction = src.split("@");
	for (String actionId : arrAction) {
	    try {
		Action act = ActionFactory.create(Integer.parseInt(actionId));
		int [] sdk = act.getSupportSdks();
		// Both ends of the range are inclusive, with index 0 the lowest and index 1 the highest
		// SDK: on SDK 19 an action with range {14, 21} is kept, while one with {21, 23} is
		// dropped.
		if(act.isSupportFeature() && sdk[0] <= android.os.Build.VERSION.SDK_INT 
			&& sdk[1] >= android.os.Build.VERSION.SDK_INT) {
		    lstAction.add(act);
		}
	    } catch (Throwable e) {
	    }
	}
	return lstAction;
    }
    
    /**
     * Splits on "&". Java's split drops trailing empty pieces but keeps inner ones, so "a&&b"
     * gives "a", "" and "b", and an empty input gives a list holding one empty string.
     */
    public static ArrayList<String> convertToArray(String src) {
        ArrayList<String> lstItem = new ArrayList<String>();
        String[] arrItem = src.split("&");
        for (String item : arrItem) {
            lstItem.add(item);
        }
        return lstItem;
    }
    
    /**
     * Scales to hundredths of a percent in integer arithmetic, then widens to float: value 3 of
     * total 8 gives 30000/8 = 3750.0. A total of zero throws ArithmeticException.
     */
    public static float convertToPercent(int value, int total) {
	return (value*10000)/total;
    }
    
    /**
     * Inverse of convertToArray, putting "&" only between items, so the list "a", "b" becomes
     * "a&b".
     */
    public static String convertToString(ArrayList<String> src) {
        StringBuilder buf = new StringBuilder();
        int len = src.size();
        for (int i = 0; i < len; i++) {
            buf.append(src.get(i));
            if (i != len - 1)
                buf.append("&");
        }
        return buf.toString();
    }
    
    /**
     * Inverse of convertToPercent, computed in float and then truncated: 3750 with total 8 gives
     * 30000/10000 = 3.
     */
    public static int convertToValue(float value, int total) {
	return (int)(total*value/10000);
    }
    
    /**
     * getApplicationInfo throws when the package is not installed, and the catch turns that into
     * false.
     */
    public static boolean existPackage(Context context, String pkg) {
	try {
	    ApplicationInfo info = context.getPackageManager()
		    .getApplicationInfo(pkg, 0);
	    return info != null;
	} catch (Throwable e) {
	}
	return false;
    }

    // available memory
    public static long getAvailMemory(Context context) {
	// get memory info
	ActivityManager activityManager = (ActivityManager) context
		.getSystemService(Context.ACTIVITY_SERVICE);
	ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	// getMemoryInfo fills the passed object in place; availMem is a byte count, which killAllApp
	// formats for display.
	activityManager.getMemoryInfo(memoryInfo);

	return memoryInfo.availMem;
    }
    
    /**
     * Reads browser entries flagged as bookmarks, newest DATE first, into BookMarkAction objects
     * holding id, title, URL, favicon and position. A failure mid-way is printed and the rows read
     * so far are returned.
     */
    public static ArrayList<BookMarkAction> getBookMark(Context context) {
	Cursor cursor = context.getContentResolver().query(
		Browser.BOOKMARKS_URI,
		new String[] { Browser.BookmarkColumns._ID,
			Browser.BookmarkColumns.TITLE,
			Browser.BookmarkColumns.URL,
			Browser.BookmarkColumns.FAVICON }, "bookmark = 1", null,
				Browser.BookmarkColumns.DATE + " DESC");
	
	ArrayList<BookMarkAction> lstBookMark = new ArrayList<BookMarkAction>();
	
	try {
	    if (cursor != null && cursor.moveToFirst()) {
		int index = 0;
		do {
		    BookMarkAction book = new BookMarkAction();
		    book.setIdBookmark(cursor.getLong(0));
		    book.setTitle(cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.TITLE)));
		    book.setUrl(cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.URL)));
		    // A bookmark without a favicon has a null blob and keeps no icon.
		    byte[] image = cursor.getBlob(cursor.getColumnIndex(Browser.BookmarkColumns.FAVICON));
		    if (image != null) {
			book.setIconBookMark(new BitmapDrawable(BitmapFactory
				.decodeByteArray(image, 0, image.length)));
		    }
		    if(!TextUtils.isEmpty(book.getUrl())) {
		    	if(book.getUrl().contains("http://")){
		    		String domain[] = book.getUrl().split("/");
		    		book.setUrl(domain[0] + "//" + domain[2]);
		    	}
		    }
		    // The order is the zero-based position in the newest-first result.
		    book.setOrder(index);
		    lstBookMark.add(book);
		    index++;
		} while (cursor.moveToNext());
	    }

	} catch (Throwable e) {
	    e.printStackTrace();
	} finally {
	    tryClose(cursor);
	}
	return lstBookMark;
    }
    
    //name bookmark
  	public static String getTitleBookMark(Context context, long id) {
  		// Looks up the title of one bookmark by id; if several rows match, the last one read wins,
  		// and the empty string is returned when nothing matches or the query fails.
  		Cursor cursor = context.getContentResolver().query(
  				Browser.BOOKMARKS_URI,
  				new String[] { Browser.BookmarkColumns.TITLE }, 
  				"bookmark = 1" + "  AND " + "_id= " + id, 
  				null, null);
  		String name = "";
  		try {
  			if (cursor != null && cursor.moveToFirst()) {
	    	    do {
	    	    	name = cursor.getString(0);
	    	    } while (cursor.moveToNext());
	    	}
  			
    	} catch (Throwable e) {
    		e.printStackTrace();
  		} finally {
  			tryClose(cursor);
  	    }
  		
  		return name;
  	}

    //icon bookmark
  	public static Drawable getIconBookMark(Context context, long id) {
  		// Decodes the favicon of one bookmark by id and returns null when no row matches. A row
  		// whose blob is null makes image.length throw; the catch prints it and the icon read so
  		// far is returned.
  		Cursor cursor = context.getContentResolver().query(
  				Browser.BOOKMARKS_URI,
  				new String[] { Browser.BookmarkColumns.FAVICON }, 
  				"bookmark = 1" + "  AND " + "_id= " + id, 
  				null, null);
  		
  		BitmapDrawable icon = null;
  		
  		try {
  			if (cursor != null && cursor.moveToFirst()) {
	    	    do {
	    	    	byte[] image = cursor.getBlob(0);
		    		icon = new BitmapDrawable(BitmapFactory.decodeByteArray(image, 0, image.length));
	    	    } while (cursor.moveToNext());
	    	}
			
    	} catch (Throwable e) {
    		e.printStackTrace();
  		} finally {
  			tryClose(cursor);
  	    }
  		
  		return icon;
  	}
    
 	/**
 	 * Get the icon of an app package or of one of its activities
 	 * @param context
 	 * @param packageName
 	 * @param startActivity
 	 * @return the icon if it is a BitmapDrawable, otherwise null
 	 */
 	public static Drawable getComponentIcon(Context context, String packageName, String startActivity) {
 		Drawable icon;
 		try {
 			// An empty activity name selects the application icon; otherwise the named activity's
 			// icon is used.
 			if(TextUtils.isEmpty(startActivity)) {
	 			icon = context.getPackageManager().getApplicationIcon(packageName);
 			} else {
 				ComponentName component = new ComponentName(packageName, startActivity);
 				icon = context.getPackageManager().getActivityIcon(component);
  			}
 			// Only BitmapDrawable icons are returned; any other Drawable subclass, like a lookup
 			// failure, gives null.
 			if(icon != null && (icon instanceof BitmapDrawable)) {
 				return icon;
 			}else return null;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
 	}
    
    public static File getDirFile(Context context) {
	File dir = null;
	// From Froyo on, the app's external cache directory is used; on older releases, the root of
	// external storage.
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
	    dir = context.getExternalCacheDir();
	} else {
	    dir = Environment.getExternalStorageDirectory();
	}
	return dir;
    }
    
    /**
     * Get icon folder
     * @param context
     * @param select
     * @return
     */
    public static Drawable getFolderIcon(Context context, int select) {
	// Indices 0 to length-1 of the ic_folders array are valid, and any other value gives null. The
	// TypedArray is recycled before returning in both cases.
	TypedArray icons = context.getResources().obtainTypedArray(R.array.ic_folders);
	Drawable drawable = null;
	if(select>=0 && select< icons.length()) {
	    drawable = icons.getDrawable(select);
	}
	icons.recycle();
	return drawable;
    }
    
    /**
     * Maps a battery percent to one of 101 drawables, indexed 0 to 100. Both 0 and 1 map to
     * ic_battery_1, and a value outside 0 to 100 throws ArrayIndexOutOfBoundsException.
     */
    private static int getImageBattery(int battery) {
	final int resId[] = {R.drawable.ic_battery_1, R.drawable.ic_battery_1,
		R.drawable.ic_battery_2, R.drawable.ic_battery_3,
		R.drawable.ic_battery_4, R.drawable.ic_battery_5,
		R.drawable.ic_battery_6, R.drawable.ic_battery_7,
		R.drawable.ic_battery_8, R.drawable.ic_battery_9,
		R.drawable.ic_battery_10, R.drawable.ic_battery_11,
		R.drawable.ic_battery_12, R.drawable.ic_battery_13,
		R.drawable.ic_battery_14, R.drawable.ic_battery_15,
		R.drawable.ic_battery_16, R.drawable.ic_battery_17,
		R.drawable.ic_battery_18, R.drawable.ic_battery_19,
		R.drawable.ic_battery_20, R.drawable.ic_battery_21,
		R.drawable.ic_battery_22, R.drawable.ic_battery_23,
		R.drawable.ic_battery_24, R.drawable.ic_battery_25,
		R.drawable.ic_battery_26, R.drawable.ic_battery_27,
		R.drawable.ic_battery_28, R.drawable.ic_battery_29,
		R.drawable.ic_battery_30, R.drawable.ic_battery_31,
		R.drawable.ic_battery_32, R.drawable.ic_battery_33,
		R.drawable.ic_battery_34, R.drawable.ic_battery_35,
		R.drawable.ic_battery_36, R.drawable.ic_battery_37,
		R.drawable.ic_battery_38, R.drawable.ic_battery_39,
		R.drawable.ic_battery_40, R.drawable.ic_battery_41,
		R.drawable.ic_battery_42, R.drawable.ic_battery_43,
		R.drawable.ic_battery_44, R.drawable.ic_battery_45,
		R.drawable.ic_battery_46, R.drawable.ic_battery_47,
		R.drawable.ic_battery_48, R.drawable.ic_battery_49,
		R.drawable.ic_battery_50, R.drawable.ic_battery_51,
		R.drawable.ic_battery_52, R.drawable.ic_battery_53,
		R.drawable.ic_battery_54, R.drawable.ic_battery_55,
		R.drawable.ic_battery_56, R.drawable.ic_battery_57,
		R.drawable.ic_battery_58, R.drawable.ic_battery_59,
		R.drawable.ic_battery_60, R.drawable.ic_battery_61,
		R.drawable.ic_battery_62, R.drawable.ic_battery_63,
		R.drawable.ic_battery_64, R.drawable.ic_battery_65,
		R.drawable.ic_battery_66, R.drawable.ic_battery_67,
		R.drawable.ic_battery_68, R.drawable.ic_battery_69,
		R.drawable.ic_battery_70, R.drawable.ic_battery_71,
		R.drawable.ic_battery_72, R.drawable.ic_battery_73,
		R.drawable.ic_battery_74, R.drawable.ic_battery_75,
		R.drawable.ic_battery_76, R.drawable.ic_battery_77,
		R.drawable.ic_battery_78, R.drawable.ic_battery_79,
		R.drawable.ic_battery_80, R.drawable.ic_battery_81,
		R.drawable.ic_battery_82, R.drawable.ic_battery_83,
		R.drawable.ic_battery_84, R.drawable.ic_battery_85,
		R.drawable.ic_battery_86, R.drawable.ic_battery_87,
		R.drawable.ic_battery_88, R.drawable.ic_battery_89,
		R.drawable.ic_battery_90, R.drawable.ic_battery_91,
		R.drawable.ic_battery_92, R.drawable.ic_battery_93,
		R.drawable.ic_battery_94, R.drawable.ic_battery_95,
		R.drawable.ic_battery_96, R.drawable.ic_battery_97,
		R.drawable.ic_battery_98, R.drawable.ic_battery_99,
		R.drawable.ic_battery_100 };

	return resId[battery];
    }

    /**
     * From Ice Cream Sandwich on, reads the id of the device owner's profile contact (the last row
     * wins) and loads its photo through CallUtil. Any failure, a missing profile or a missing
     * photo falls back to default_contact_photo.
     */
    public static Drawable getImageProfile(Context context) {
	Bitmap image = null;
	Drawable dImage = null;
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    long profileContactId = -1;
	    Cursor c = null;
	    try {

		c = context.getContentResolver().query(
			ContactsContract.Profile.CONTENT_URI, null, null,
			null, null);
		if (c != null && c.moveToFirst()) {
		    do {
			profileContactId = c.getLong(c.getColumnIndex(ContactsContract.Profile._ID));
		    } while (c.moveToNext());
		}

		if (profileContactId != -1) {
		    try {
			image = CallUtil.openDisplayPhoto(context,
				profileContactId);
		    } catch (Throwable e) {
			image = null;
		    }
		    if(image != null) {
			dImage = new BitmapDrawable(image);
		    }
		}

	    } catch (Throwable e) {

	    } finally {
		tryClose(c);
	    }

	}
	
	// fall back to the default contact photo
	if (dImage == null) {
	    dImage = context.getResources().getDrawable(R.drawable.default_contact_photo);
	}
	
	return dImage;
    }
    
    public static Intent getLaunchIntent(Context context, String pkg, String activity) { 
	Intent intent = null; 
	if(TextUtils.isEmpty(activity)){
		// With no activity, the package manager's launch intent is used; it can be null, and the
		// null check below covers that case.
		intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
	} else {
		ComponentName component = new ComponentName(pkg, activity);
		intent = new Intent().setComponent(component);
	}
	
	if (intent != null) { 
	// NEW_TASK lets the intent be started from a service or other non-Activity context.
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	return intent;
    }

    /**
     * Lists starred contacts sorted by display name, keeping only ids that appear in CallUtil's
     * phone or email id lists.
     */
    public static ArrayList<ContactAction> getListFavoriteContact(Context context) {
	ArrayList<ContactAction> listInfo = new ArrayList<ContactAction>();

	// Check Contacts number
	ArrayList<Long> allPhone = CallUtil.getAllPhones(context);
	ArrayList<Long> allEmail = CallUtil.getAllEmails(context);

	String mProjection[] = { ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME };
	Cursor cursor = context
		.getContentResolver()
		.query(ContactsContract.Contacts.CONTENT_URI,
			mProjection,
			ContactsContract.Contacts.STARRED + "= 1", null,
			ContactsContract.Contacts.DISPLAY_NAME + " asc");
	try {
	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    long id = cursor.getLong(0);
		    String contact = (cursor.getString(1)); // name
		    // A continue inside a do-while jumps to the moveToNext condition, so a skipped contact
		    // still moves the cursor forward.
		    if (!allPhone.contains(id) && !allEmail.contains(id)) {
			continue;
		    }

		    ContactAction info = new ContactAction() {};
		    info.setContact(contact);
		    info.setIdContact(id);
		    listInfo.add(info);
		    
          } while (cursor.moveToNext());
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	} finally {
	    tryClose(cursor);
	}

	return listInfo;
    }
    
    /**
     * The strequent URI returns starred and frequently contacted people, ordered here by
     * TIMES_CONTACTED ascending; only ids found in CallUtil's phone id list are kept.
     */
    public static ArrayList<ContactAction> getListFrequentContact(Context context) {
	ArrayList<ContactAction> listInfo = new ArrayList<ContactAction>();

	// Check Contacts number
	ArrayList<Long> allPhone = CallUtil.getAllPhones(context);

	String mProjection[] = { ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME };
	Cursor cursor = context
		.getContentResolver()
		.query(ContactsContract.Contacts.CONTENT_STREQUENT_URI,
			mProjection, null, null,
			ContactsContract.Contacts.TIMES_CONTACTED + " asc");
	try {
	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    long id = cursor.getLong(0);
		    String contact = (cursor.getString(1)); // name
		    if (!allPhone.contains(id)) {
			continue;
		    }

		    ContactAction info = new ContactAction() {};
		    info.setContact(contact);
		    info.setIdContact(id);
		    listInfo.add(info);
		    
          } while (cursor.moveToNext());
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	} finally {
	    tryClose(cursor);
	}

	return listInfo;
    }
    
    /**
     * Merges up to ten latest calls and up to ten latest SMS into ContactAction entries that hold
     * the number, the contact id CallUtil finds for it, and the time. The list is then sorted by
     * time, oldest first.
     */
    public static ArrayList<ContactAction> getListRecentContact(Context context) {
    	ArrayList<ContactAction> listInfo = new ArrayList<ContactAction>();
    	
		// read Calls
		Cursor cursor = context.getContentResolver().query(
				CallLog.Calls.CONTENT_URI, 
				new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME},
				null, null,
				CallLog.Calls.DATE + " DESC LIMIT 10");
		
		try {
			
			if (cursor != null && cursor.moveToFirst()) {
    			do {
    				String number 	= cursor.getString(0);
    				long idTime 	= cursor.getLong(1);
    				
		    		ContactAction call = new ContactAction();
		    		call.setContact(number);
		    		call.setIdContact(CallUtil.getContactIdForNumber(context, number));
		    		call.setTimeContact(idTime);
		    		
		    		// contains relies on ContactAction's equals, so what counts as a duplicate is
		    		// decided there. A number already present from the calls step is not added
		    		// again from SMS.
		    		if (!listInfo.contains(call)) {
		    			listInfo.add(call);
    				}
    				
    	        } while (cursor.moveToNext());
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			tryClose(cursor);
		}
	
		// read Messages
		cursor = context.getContentResolver().query(
				Uri.parse("content://sms/"), 
				new String[] { "address", "date" }, // read the ten most recent numbers
				null, null,
				"date" + " DESC " + " LIMIT 10");
			
		try {
			
			if (cursor != null && cursor.moveToFirst()) {
    			do {
    				String number = cursor.getString(0);
    				long idTime = cursor.getLong(1);
    				
		    		ContactAction sms = new ContactAction();
		    		sms.setContact(number);
		    		sms.setIdContact(CallUtil.getContactIdForNumber(context, number));
		    		sms.setTimeContact(idTime);
		    		
		    		if (!listInfo.contains(sms)) {
		    			listInfo.add(sms);
    				}
    				
    	        } while (cursor.moveToNext());
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			tryClose(cursor);
		}
		
		try {
			
			// Orders entries by ascending contact time, so the oldest of the merged calls and
			// messages comes first. A sort failure is printed and the merged order is kept.
			Collections.sort(listInfo, new Comparator<Action>() {
	            @Override
	            public int compare(Action p1, Action p2) {
	            	if (p1 instanceof ContactAction && p2 instanceof ContactAction) {
	            		long lhs = ((ContactAction) p1).getTimeContact();
	            		long rhs = ((ContactAction) p2).getTimeContact();
	            		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	            	}
	            	
            		return 1;
	            	
	            }
	        });
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
    	
    	return listInfo;
    }

    /**
     * Returns the label of the app, or of the named activity when cmp is non-empty. On any
     * failure, such as an unknown package, it returns null.
     */
    public static String getName(Context c, String packageName, String cmp) {
        String appName = null;
        try {
            PackageManager pm = c.getPackageManager();
            if(TextUtils.isEmpty(cmp)) {
        	appName = pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
            } else {
        	ComponentName component = new ComponentName(packageName, cmp);
        	appName = pm.getActivityInfo(component,0).loadLabel(pm).toString();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return appName;
    }
    
    public static Notification getNotification(Context context) {
	String names = context.getString(R.string.app_name);
	String desc = context.getString(R.string.messages_notification);
	
	// Clicking the notification sends the action "action.Notification_Click" to ControlService
	// through a service PendingIntent.
	Notification notification = new Notification(
		R.drawable.ic_notification, names, 0);
	Intent intent = new Intent(context, ControlService.class)
		.setAction("action.Notification_Click");

	PendingIntent pendingIntent = PendingIntent.getService(context, 0,
		intent, 0);
	notification.setLatestEventInfo(context, names, desc, pendingIntent);
	
	int resId = getThemeNotifi(context);
	// Minimum priority is applied only on Jelly Bean and later, and only when the icon is the
	// transparent or the default one, not the battery-level icon.
	boolean notifyAlwaysShow = resId == R.drawable.ic_tranperent || resId == R.drawable.ic_notification;
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notifyAlwaysShow) {
	    notification.priority = Notification.PRIORITY_MIN;
	}
	
	// The icon given to the constructor is replaced here with the one chosen for the configured
	// style.
	notification.icon = resId;
	// Assigning the flags rather than OR-ing leaves ONGOING_EVENT as the only flag, so the user
	// cannot swipe the notification away.
	notification.flags = Notification.FLAG_ONGOING_EVENT;
	return notification;
    }
    
    public static int getRemainBattery(Context context) {
	 // Registering a null receiver for the sticky battery broadcast returns its latest intent
	 // without listening for later changes.
	 Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	 int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
	 int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	 // Integer percent: level 37 on scale 50 gives 3700/50 = 74. Missing extras default to 100
	 // each, which gives 100.
	 return (level*100)/scale;
    }
    
    /**
     * Get icon start
     * @param context
     * @param select
     * @return
     */
    public static Drawable getStartIcon(Context context, int select) {
		TypedArray icons = context.getResources().obtainTypedArray(R.array.ic_starts);
		Drawable drawable = null;
		// Unlike getFolderIcon, index 0 is rejected here as well, so 0 and out-of-range values
		// give null.
		if(select>0 && select< icons.length()) {
		    drawable = icons.getDrawable(select);
		}
		icons.recycle();
		return drawable;
    }

    /**
     * Notification icon for the configured notification style
     * @param context
     * @return
     */
    public static int getThemeNotifi(Context context) {
	// Style 2 selects the transparent icon, style 1 the icon for the current battery percent, and
	// any other value the default notification icon.
	int notifiStyle = Config.get(context).getNotificationStyle();
	int notify;
	switch (notifiStyle) {
	case 2:
	    notify = R.drawable.ic_tranperent;
	    break;
	case 1:
	    notify = getImageBattery(getRemainBattery(context));
	    break;
	default:
	    notify = R.drawable.ic_notification;
	}
	return notify;
    }
    
    /**
     * Kills each running process except those on the black list and this app's own process. It
     * then returns a localized message with the number of kill calls that did not throw and the
     * free memory formatted as a size.
     */
    public static String killAllApp(Context context) {
	ActivityManager mActivityManager 
	    = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	
	List<ActivityManager.RunningAppProcessInfo> listProcess = mActivityManager.getRunningAppProcesses();
	int count = 0;
	
	ArrayList<String> blackList = convertToArray(Config.get(context).getBlackListApp());
	for (ActivityManager.RunningAppProcessInfo appInfo : listProcess) {
	    if(blackList.contains(appInfo.processName) || appInfo.processName.equals(context.getPackageName())) {
		continue;
	    }
	    try {
		if(appInfo.processName.equals(context.getPackageName())) {
		    continue;
		}
		// The process name is passed as a package name: killBackgroundProcesses is used from Froyo
		// on, and restartPackage before that.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
		    mActivityManager.killBackgroundProcesses(appInfo.processName);
		} else {
		    mActivityManager.restartPackage(appInfo.processName);
		}
		count++;
		
	    } catch (Exception e) {
	    }
	}
	
	try {
	    // Puts a quarter-second pause between the kills and the memory reading shown in the
	    // message.
	    Thread.sleep(250);
	}catch (InterruptedException e) {
	    e.printStackTrace();
	}
	long memory = Util.getAvailMemory(context);
	return context.getString(R.string.kill_app, count, 
		Formatter.formatFileSize(context, memory));
    }
    
    public static void log(String name, Object... values) {
    }
    
    /**
     * Stops the service first, so that controllApp starts a fresh instance only when Config still
     * has the app enabled.
     */
    public static void rebootTaskbar(Context context) {
	Intent service = new Intent(context, TaskbarService.class);
	context.stopService(service);
	controllApp(context);
    }
    
    
    /**
     * Add all home launchers to the black list
     * @param context
     */
    public static void setlistLauncherIgnore(Context context) {
	// Adds every package that resolves the HOME intent to the stored black list, skipping ones
	// already present, so killAllApp leaves launchers running.
	ArrayList<String> blackList = convertToArray(Config.get(context).getBlackListApp());
	Intent intent = new Intent();
	intent.setAction(Intent.ACTION_MAIN);
	intent.addCategory(Intent.CATEGORY_HOME);
	
	PackageManager pm = context.getPackageManager();
	for(ResolveInfo info : pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY)) {
	    if(!blackList.contains(info.activityInfo.packageName)){
		blackList.add(info.activityInfo.packageName);
	    }
	}
	Config.get(context).setBlackListApp(convertToString(blackList));
    }

    /**
     * True from Ice Cream Sandwich on.
     */
    public static boolean supportToolOnTop() {
	return (android.os.Build.VERSION.SDK_INT 
		>= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    private static void tryClose(Cursor cursor) {
	// Null-safe and skips a cursor that is already closed, so each finally block can call it
	// whatever happened before.
	if(cursor != null && !cursor.isClosed()) {
	    cursor.close();
	}
    }
    
    public static void uninstallApp(Context context, String pkg) {
	Uri packageUri = Uri.fromParts("package", pkg, null);
	Intent uninstallIntent =
		new Intent(Intent.ACTION_DELETE, packageUri);
	try {
	    context.startActivity(uninstallIntent);
	} catch (Throwable e) {
	   e.printStackTrace();
	}
    }
    
    public static void updateNotification(Context context, boolean update) {
	NotificationManager nm
	    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	// true posts or replaces the notification under NOTIFICATION_ID; false cancels every
	// notification this app has shown.
	if (update) {
	    nm.notify(NOTIFICATION_ID, getNotification(context));
	} else {
	    nm.cancelAll();
	}
    }
    
}
