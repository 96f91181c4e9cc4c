package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/** Stand-in for Google Play services' GoogleSignInAccount: the signed-in device account. */
public final class GoogleSignInAccount {
	private final Account account;

	GoogleSignInAccount(Account account) {
		this.account = account;
	}

	public Account getAccount() {
		return account;
	}
}
