package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Play services' GoogleSignInOptions. The stand-in sign-in answers with a
 * device account whatever is requested; its token covers every scope.
 */
public final class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestEmail() {
			return this;
		}

		/**
		 * Ignored here; Play services adds these scopes to the sign-in request.
		 */
		public Builder requestScopes(Scope... scopes) {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
