/*
 * Tracks whether the premium item is owned and runs its purchase through billing, reporting each
 * step to a PremiumListener. The constructor queues an ownership check on the main looper, which
 * sets isPremium() and then calls queryInventoryFinished. Tapping Buy in showRegisterDialog calls
 * purchase, which calls startPurchase, then alert on failure, then OnIabPurchaseFinished. dispose
 * clears the listener, which stops a later check or purchase from running.
 */
package ca.elnoren.catalogue.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The premium upgrade, bought through Play billing. The constructor asks billing whether the
 * premium item is owned and tells the listener when isPremium() is known.
 */
public class PremiumHelper {
	public interface PremiumListener {
		void startPurchase();

		void OnIabPurchaseFinished(boolean success);

		void queryInventoryFinished();

		void alert(String message);
	}

	public static final String SKU_PREMIUM = "premium";

	private final Activity activity;
	private PremiumListener listener;
	/**
	 * False until the queued check runs, so isPremium() read before then reports not premium.
	 */
	private boolean premium;
	private AlertDialog dialog;

	public PremiumHelper(Activity activity, PremiumListener listener) {
		this.activity = activity;
		this.listener = listener;
		// Answered later on the main thread, so the caller has stored this helper by then.
		new Handler(Looper.getMainLooper()).post(() -> {
			// Skips the check when dispose ran before this posted task.
			if (this.listener == null) return;
			premium = BillingStandIn.getOwnedSkus().contains(SKU_PREMIUM);
			this.listener.queryInventoryFinished();
		});
	}

	public boolean isPremium() {
		return premium;
	}

	/** Offers the upgrade; from names the place that asked, for analytics. */
	public void showRegisterDialog(String from) {
		Bundle params = new Bundle();
		params.putString("from", from);
		FirebaseAnalytics.getInstance(activity).logEvent("RegisterDialog", params);
		dialog = new AlertDialog.Builder(activity)
				.setTitle("Upgrade to Premium")
				.setMessage("Premium lets you choose posters and see what each revision of a catalogue changed.")
				.setPositiveButton("Buy", (d, which) -> purchase())
				.setNegativeButton("Not now", null)
				.show();
	}

	private void purchase() {
		if (listener == null) return;
		listener.startPurchase();
		int response = BillingStandIn.purchase(SKU_PREMIUM);
		// An item already owned counts as success, so a second purchase still sets premium.
		boolean success = response == BillingStandIn.RESULT_OK || response == BillingStandIn.RESULT_ITEM_ALREADY_OWNED;
		if (success) premium = true;
		else listener.alert("The upgrade was not purchased (billing response " + response + ").");
		listener.OnIabPurchaseFinished(success);
	}

	/** Billing answers the purchase directly, so no activity result belongs to it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false, so the caller must handle every activity result itself.
		return false;
	}

	public void dispose() {
		listener = null;
		// Also closes the upgrade dialog; dialog holds only the last one shown.
		if (dialog != null) dialog.dismiss();
	}
}
