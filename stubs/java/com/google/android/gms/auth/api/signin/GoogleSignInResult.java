package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play services' GoogleSignInResult; the account is null when sign-in did not succeed. */
public final class GoogleSignInResult {
	private final GoogleSignInAccount account;

	GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}
