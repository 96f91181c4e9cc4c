package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Stand-in for Google Play services' GoogleSignInApi; the sign-in screen is StandInSignInActivity. */
public final class GoogleSignInApi {
	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(client.getContext(), StandInSignInActivity.class);
	}

	/** Reads the account StandInSignInActivity answered with; no data (cancelled) is a failed sign-in. */
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		return new GoogleSignInResult(name == null ? null : new GoogleSignInAccount(new Account(name, StandInSignInActivity.ACCOUNT_TYPE)));
	}

	public PendingResult<Status> signOut(GoogleApiClient client) {
		return new PendingResult<>(() -> {
			StandInSignInActivity.setSignedIn(client.getContext(), null);
			return new Status(Status.SUCCESS, "Signed out");
		});
	}
}
