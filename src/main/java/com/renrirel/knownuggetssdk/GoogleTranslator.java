/*
 * Sends text to the Google Translate v2 REST endpoint and returns the first translation as plain
 * text, or null when anything goes wrong. The request is a single GET whose query carries the key,
 * the URL-encoded text and the target language. The whole response body is read from either the
 * success or the error stream, parsed with Gson, and the translatedText is decoded from HTML
 * before it is returned.
 */
package com.renrirel.knownuggetssdk;

import android.text.Html;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class GoogleTranslator {

    public String translate(String apiKey,
                            String strToTranslate,
                            String src,
                            String dest) {

        BufferedReader rd;
        String line;
        StringBuilder result = new StringBuilder();
        try {
            // The text is URL-encoded as UTF-8 so spaces, ampersands and non-ASCII characters
            // cannot break the query string; apiKey and dest are appended as given.
            String urlString = "https://www.googleapis.com/language/translate/v2?key=" + apiKey + "&q=" +
                    URLEncoder.encode(strToTranslate, "UTF-8") + "&target=" + dest;
            URL url = new URL(urlString);
            HttpsURLConnection con = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
            InputStream is;
            // Non-200 responses still carry a JSON body, so it is read from the error stream and
            // reaches the "error" check below.
            if (con.getResponseCode() == 200) { //success
                is = con.getInputStream();
            } else {
                is = con.getErrorStream();
            }
            rd = new BufferedReader(new InputStreamReader(is));
            // Lines are joined without separators, which leaves JSON intact because newlines are
            // only whitespace there.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            JsonElement json = new JsonParser().parse(result.toString());
            if (json.isJsonObject()) {
                JsonObject jsonRes = json.getAsJsonObject();
                if (jsonRes.get("error") == null) {
                    // A response missing any step of data.translations[0].translatedText throws
                    // here and ends in the catch, which returns null.
                    String s = jsonRes.get("data")
                            .getAsJsonObject()
                            .get("translations")
                            .getAsJsonArray()
                            .get(0)
                            .getAsJsonObject()
                            .get("translatedText").getAsString();
                    // The service returns HTML-escaped text, so entities such as &amp; are decoded
                    // here.
                    return Html.fromHtml(s).toString();
                }
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
