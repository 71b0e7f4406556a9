/*
 * AsyncTask that does one HTTP GET in doInBackground and reports in onPostExecute on the main
 * thread. A null return marks failure, with the reason left in the error field; any non-null
 * string, even an empty one, counts as an address.
 */
package background;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import geocoding.AddressFetchListener;

/**
 * Reverse-geocodes a latitude/longitude off the main thread through the geocoding web service
 * (called with the given API key) and hands the first formatted address, or the error text, to
 * the listener. The service's address is the system property "knownuggets.geocode.url" when set.
 */
public class BackgroundTask extends AsyncTask<Void, Void, String> {
    static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    private final AddressFetchListener listener;
    private final double latitude;
    private final double longitude;
    private final String apiKey;
    /**
     * Written in doInBackground and read in onPostExecute, which runs after it.
     */
    private String error;

    public BackgroundTask(AddressFetchListener listener, double latitude, double longitude, String apiKey) {
        this.listener = listener;
        this.latitude = latitude;
        this.longitude = longitude;
        // A null key becomes an empty string so the encoding call always gets a string.
        this.apiKey = apiKey == null ? "" : apiKey;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            // E.g. latitude 12.5 and longitude 77.25 give ?latlng=12.5,77.25&key= followed by the
            // encoded key.
            String url = System.getProperty("knownuggets.geocode.url", GEOCODE_URL)
                    + "?latlng=" + latitude + "," + longitude + "&key=" + URLEncoder.encode(apiKey, "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each to connect and to read; a timeout lands in the catch as an error.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                body.append(line);
            }
            reader.close();
            JSONObject json = new JSONObject(body.toString());
            JSONArray results = json.optJSONArray("results");
            if (results == null || results.length() == 0) {
                // The error text falls back from error_message to status to a fixed text.
                error = json.optString("error_message", json.optString("status", "No address found"));
                return null;
            }
            // A result without formatted_address yields an empty string, which is still reported
            // as an address.
            return results.getJSONObject(0).optString("formatted_address", "");
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            error = String.valueOf(e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String address) {
        if (listener == null) {
            return;
        }
        if (address != null) {
            listener.onAddressFetched(address);
        } else {
            listener.onError(error);
        }
    }
}
