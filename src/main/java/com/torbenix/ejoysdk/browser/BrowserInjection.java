/*
 * Holds a JSON object that maps host keys to per-site settings objects, and picks the settings for
 * a URL by its host. getItemByUrl walks every key and keeps a key when matchHost accepts it and it
 * is longer than the best match so far. As a result, the most specific key wins whatever order the
 * keys come in.
 */
package com.torbenix.ejoysdk.browser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserInjection {
    private JSONObject jsonObject = new JSONObject();

    public BrowserInjection(String jsonString) {
        try {
            this.jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public JSONObject getItemByUrl(String url) {
        String host;
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }


        // Example: for host "x.y.z" with keys "y.z" and "x.y.z", "y.z" matches as the suffix
        // ".y.z" and 3 > 0; then "x.y.z" equals the host and 5 > 3, so its object is returned.
        // When two matches have the same length, the first one seen is kept.
        Iterator<String> keysIter = this.jsonObject.keys();
        String prevKey = "";
        JSONObject value = null;
        try {
            while (keysIter.hasNext()) {
                String key = keysIter.next();
                if(this.matchKey(key, prevKey, host)) {
                    value = this.jsonObject.getJSONObject(key);
                    prevKey = key;
                }
            }
        } catch (JSONException e) {
            // A matching key whose value is not an object stops the scan, and whatever was picked
            // before it is returned.
            e.printStackTrace();
        }

        return value;
    }
    private boolean matchKey(String key, String prevKey, String host) {
        return matchHost(host, key) && matchLongest(prevKey, key);
    }

    private boolean matchHost(String host, String key) {
        if (host.equals(key)) {
            return true;
        }
        // The added dot makes a key match only at a label boundary. "b.c" matches host "a.b.c" but
        // not "ab.c", and ".b.c" matches subdomains but not host "b.c" itself.
        String suffix = key.startsWith(".") ? key : "." + key;
        return host.endsWith(suffix);
    }

    private boolean matchLongest(String prevKey, String key) {
        return key.length() > prevKey.length();
    }
}
