package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' sign-in screen: lists the device's Google accounts
 * (AccountManager, type "com.google"); picking one answers RESULT_OK with its name in
 * AccountManager.KEY_ACCOUNT_NAME and makes it the signed-in account. Back answers RESULT_CANCELED.
 */
public class StandInSignInActivity extends Activity {
	static final String ACCOUNT_TYPE = "com.google";
	private static final String PREFS = "standin.signin";

	/** The signed-in account's name, or null. The Drive stand-in acts for this account. */
	public static String signedInAccount(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("account", null);
	}

	static void setSignedIn(Context context, String name) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("account", name).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Choose an account");
		final List<String> names = new ArrayList<>();
		for (Account a : AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE)) names.add(a.name);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener((parent, view, position, id) -> {
			setSignedIn(this, names.get(position));
			setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, names.get(position)));
			finish();
		});
		setContentView(list);
	}
}
