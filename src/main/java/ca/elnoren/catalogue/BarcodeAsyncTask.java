/*
 * Sends a barcode's chosen title identifiers to a remote service over HTTP, off the main thread.
 * Each Bundle passed to execute is handled in turn by putIdForBarcode. That method builds a GET
 * URL from the bundle's values, opens the connection, logs the HTTP status, reads one line of the
 * reply and then releases the reader and connection. Failures are only printed, so the task
 * produces no result for the caller.
 */
package ca.elnoren.catalogue;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class BarcodeAsyncTask extends AsyncTask<Bundle, Void, Void> {

    private void putIdForBarcode(Bundle barcodeData) {
        BufferedReader reader = null;
        URLConnection connection = null;
        try {
            final String barcode = barcodeData.getString("barcode");
            // The barcode is a path segment and the format is always a query parameter. Optional
            // ids are appended after them. For example, barcode 0123, format UPC_A and season 2
            // with no ids gives ".../chooseInfoForBarcode/0123?format=UPC_A&season=2".
            String urlString = "http://upc-service.example/chooseInfoForBarcode/" + barcode + "?format=" + barcodeData.getString("format");
            String tmdbId = barcodeData.getString("tmdbid");
            if (tmdbId != null)
                urlString += "&tmdbid=" + tmdbId;
            String tvdbId = barcodeData.getString("tvdbid");
            if (tvdbId != null)
                urlString += "&tvdbid=" + tvdbId;
            // A missing season defaults to -1, and only positive seasons are sent, so a season of
            // 0 is also omitted.
            int season = barcodeData.getInt("season", -1);
            if (season > 0)
                urlString += "&season=" + Integer.toString(season);
            URL url = new URL(urlString);
            connection = url.openConnection();

            if (connection != null && connection instanceof HttpURLConnection) {
                Log.d("RESPONSE CODE", Integer.toString((((HttpURLConnection) connection).getResponseCode())));
            }

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Reads and discards the first line of the reply; its content is not used.
            reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w("BARCODE", "Could not close connection.");
                }
            }
            if (connection != null && connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    @Override
    protected Void doInBackground(Bundle ... barcodes) {
        // Bundles are handled one after another on the task's background thread.
        for (Bundle b : barcodes) {
            putIdForBarcode(b);
        }
        return null;
    }
}
