/*
 * Requests a manual sync for every account on the device, for each authority whose sync adapter
 * handles that account's type. Two static maps are filled lazily on the first call and never
 * rebuilt. Adapters or authenticators added later are therefore not seen while the process lives.
 */
package com.belrolia.taskbarw8.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncNowUtil {
	private static HashMap AUTHORITYMAP =null;
	 private static HashMap mTypeToAuthDescription =null;
	 /**
	  * AUTHORITYMAP maps each account type to an ArrayList of authority strings. One entry is
	  * appended per adapter, so a type with three adapters gets three entries.
	  */
	 private static void initializeAuthorities(Context context)
	 {
		 if(AUTHORITYMAP==null)
		 {
			 AUTHORITYMAP=new HashMap();
			 SyncAdapterType[] syncs=ContentResolver.getSyncAdapterTypes();
			 if(syncs!=null)
			 {				 
				for(SyncAdapterType s:syncs)
				{
					ArrayList authorities=null;
					if(AUTHORITYMAP.containsKey(s.accountType)){
						authorities=(ArrayList)AUTHORITYMAP.get(s.accountType);
					}else
					{
						authorities=new ArrayList();
						AUTHORITYMAP.put(s.accountType, authorities);
					}
					authorities.add(s.authority);
				}
			 }
		 }
		 if(mTypeToAuthDescription==null)
		 {
			 mTypeToAuthDescription=new HashMap();
			// Load the account managers and their supported account_types
		        AuthenticatorDescription ad[] = AccountManager.get(context).getAuthenticatorTypes();
		        for (int j = 0; j < ad.length; j++) {
		        	
		           // If the same type appears again, its later description replaces the earlier
		           // one.
		           mTypeToAuthDescription.put(ad[j].type, ad[j]);
		        }
		 }
	 }
	public static void syncAll(Context context)
	{
		initializeAuthorities(context);
		Account[] accounts=AccountManager.get(context).getAccounts();
		if(accounts!=null)
		{
			for(Account account:accounts)
			{
				// Accounts whose type has no sync adapter get null here and are skipped.
				ArrayList authorities=(ArrayList)AUTHORITYMAP.get(account.type);
				if(authorities!=null)
				{
					for(Object o:authorities)
					{
						String authority=(String) o;
						Bundle extras = new Bundle();
				        // A new Bundle is built for each request and marks it as a manual sync.
				        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				        ContentResolver.requestSync(account, authority,extras);
					}
				}
			}
		}
	}
}
