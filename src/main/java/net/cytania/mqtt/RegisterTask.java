/*
 * Registers this app installation with a remote HTTP API on a background thread. It gathers app
 * and device details into a JSON body, posts it to the install endpoint and parses the JSON reply.
 * When the reply's return code is 0, it stores the returned install id through InstallIdStore and
 * then sends a broadcast, so listeners run only after the id is saved. The task yields the parsed
 * reply, or null when it is skipped, when there is no response stream or when the reply is empty.
 * On an I/O or JSON error it yields the empty or already parsed object.
 */
package net.cytania.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.TimeZone;

import net.cytania.smarthome.ActivitySplash;
import net.cytania.smarthome.wiflyhome;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends AsyncTask<String, Void, JSONObject> {

    /**
     * Used to read assets, the content resolver and resources, and to send the broadcast.
     */
    private Context context;

    public RegisterTask(Context context) {
        this.context = context;
    }

    /**
     * Reads the ANDROID_ID secure setting, which is sent as the mobile id.
     */
    private String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * App name and mobile type come from the properties asset, and the version comes from
     * ActivitySplash.appVersion. Because the asset is loaded before any put, an IOException leaves
     * the object empty. A JSONException keeps the keys already written.
     */
    private void fillDeviceInfo(JSONObject json) {
        try {
            Properties appProp = new Properties();
            appProp.load(context.getAssets().open(Constants.propertiesFile));
            json.put(Constants.appNameKey, appProp.getProperty(Constants.appNameKey));
            json.put(Constants.appVersionKey, ActivitySplash.appVersion);
            json.put(Constants.mobileTypeKey, appProp.getProperty(Constants.mobileTypeKey));
            json.put(Constants.timezoneKey, TimeZone.getDefault().getID());
            json.put(Constants.localeKey, context.getResources().getConfiguration().locale.toString());
            // Brand and model are joined with an underscore, for example "Acme_X1".
            json.put(Constants.passwordKey, Build.BRAND + "_" + Build.MODEL);
            json.put(Constants.mobileIdKey, getAndroidId());
            json.put(Constants.pkgNameKey, context.getApplicationContext().getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void broadcastInstalled() {
        // The broadcast carries only the start action and has no extras.
        Intent intent = new Intent(Constants.startAction);
        context.sendBroadcast(intent);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        String url;
        // Only the country code "CN" selects the CN base URL; every other value uses the default
        // one.
        if (wiflyhome.countryCode.equals("CN")) {
            url = Constants.apiUrlCn + "/app/install";
        } else {
            url = Constants.apiUrl + "/app/install";
        }

        // Both checks return null before any connection is opened.
        if (wiflyhome.isOnFetWifi())
            return null;

        if(!NetworkUtils.hasInternet(context))
            return null;

        BufferedReader reader = null;
        HttpURLConnection connection = null;
        // Starts empty so that the catch blocks return an empty object when a failure happens
        // before the reply is parsed.
        JSONObject json = new JSONObject();

        try {
            URL myurl = new URL(url);
            // An explicitly configured port 80 is refused
            if (myurl.getPort() == 80) {
                return null;
            }
            connection = (HttpURLConnection) myurl.openConnection();
            connection.setConnectTimeout(Constants.timeout);
            connection.setReadTimeout(Constants.timeout);

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            JSONObject jsonParam = new JSONObject();
            fillDeviceInfo(jsonParam);
            Log.d(this.getClass().getCanonicalName(), "doInBackground: json.prop=" + jsonParam);
            Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writer.write(jsonParam.toString());
            writer.close();

            // The status is only logged. For error statuses HttpURLConnection.getInputStream
            // throws an IOException, which ends in the catch below.
            int status = connection.getResponseCode();
            Log.d(this.getClass().getCanonicalName(), "doInBackground: status="+ status);
            InputStream content = connection.getInputStream();
            StringBuffer buffer = new StringBuffer();

            if (content == null) {
                return null;
            }

            reader =  new BufferedReader(new InputStreamReader(content));

            String line = "";

            // A newline is appended after each line, so the buffer is empty only when the reply
            // has no lines at all.
            while ((line = reader.readLine()) != null)
                buffer.append(line + "\n");

            if (buffer.length() == 0) {
                return null;
            }
            json = new JSONObject(buffer.toString());
            Log.i(this.getClass().getCanonicalName(), json.toString());
            // getInt throws if the ret key is missing, and the catch then returns the parsed reply
            // without saving anything. The id is saved before the broadcast so receivers can read
            // it.
            if (json.getInt(Constants.retKey) == 0) {
                InstallIdStore.saveInstallId(context, json.getString(Constants.instIdKey));
                broadcastInstalled();
            }
            return json;

        } catch (JSONException e) {
            e.printStackTrace();
            return json;
        } catch (IOException e) {
            e.printStackTrace();
            return json;
        } finally {
            // Runs on every return inside the try, including the early port and empty-reply
            // returns.
            if (connection != null)
                connection.disconnect();

            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                Log.e(this.getClass().getCanonicalName(), "Error closing stream", e);
            }
        }
    }
}
