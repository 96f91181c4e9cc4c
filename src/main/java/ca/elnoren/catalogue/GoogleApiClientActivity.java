/*
 * Gives callers the GoogleApiClient held by the implementing activity.
 */
package ca.elnoren.catalogue;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleApiClientActivity {
    GoogleApiClient getGoogleApiClient();
}
