/*
 * Subscribes a device to push messages by posting the stored install id, a push type and a device
 * id as JSON to the subPush endpoint on a background thread. The result is the ret code from the
 * JSON reply. It is -1 when skipped by isOnFetWifi, when there is no stream or the reply is empty,
 * or on an I/O or JSON error, and null when NetworkUtils reports no internet. The install id sent
 * is whatever InstallIdStore holds, which RegisterTask saves after a successful registration.
 */
package net.cytania.mqtt;

import android.content.Context;
import android.os.AsyncTask;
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

import net.cytania.smarthome.wiflyhome;

import org.json.JSONException;
import org.json.JSONObject;

public class SubPushTask extends AsyncTask<Void, Void, Integer> {

    private Context context = null;
    private String did = null;
    /**
     * Passed in by the caller and sent unchanged as the push type.
     */
    private int pushType = -1;

    public SubPushTask(Context context, String did, int pushType) {
        this.context = context;
        this.did = did;
        this.pushType = pushType;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String url;
        // This sentinel -1 is returned on each failure path except the no-internet check.
        int status = -1;

        if (wiflyhome.isOnFetWifi())
            return status;

        if (wiflyhome.countryCode.equals("CN")) {
            url = Constants.apiUrlCn + "/app/subPush";
        } else {
            url = Constants.apiUrl + "/app/subPush";
        }

        // Returns null rather than -1 here, so a caller reading the result must allow for null.
        if(!NetworkUtils.hasInternet(context))
            return null;

        BufferedReader reader = null;
        HttpURLConnection connection = null;

        try {
            URL myurl = new URL(url);
            connection = (HttpURLConnection) myurl.openConnection();
            connection.setConnectTimeout(Constants.timeout);
            connection.setReadTimeout(Constants.timeout);

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            JSONObject jsonSend = new JSONObject();
            // Sends whatever install id InstallIdStore currently holds.
            jsonSend.put(Constants.instIdKey, InstallIdStore.getInstallId(context));
            jsonSend.put(Constants.pushTypeKey, pushType);
            jsonSend.put(Constants.deviceIdKey, did);
            Log.d(this.getClass().getCanonicalName(), "doInBackground: json.prop=" + jsonSend);
            Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writer.write(jsonSend.toString());
            writer.close();
            // The response code is never read. An error status makes getInputStream throw an
            // IOException, which yields -1.
            InputStream content = connection.getInputStream();
            StringBuffer buffer = new StringBuffer();

            if (content == null) {
                return status;
            }

            reader =  new BufferedReader(new InputStreamReader(content));

            String line = "";

            while ((line = reader.readLine()) != null)
                buffer.append(line + "\n");

            if (buffer.length() == 0) {
                return status;
            }
            JSONObject json = new JSONObject(buffer.toString());
            Log.i(this.getClass().getCanonicalName(), json.toString());
            // If the ret key is missing, getInt throws before status is reassigned, so the catch
            // returns -1.
            status = json.getInt(Constants.retKey);
            Log.i(this.getClass().getCanonicalName(), String.valueOf(status));
            return status;

        } catch (JSONException e) {
            e.printStackTrace();
            return status;
        } catch (IOException e) {
            e.printStackTrace();
            return status;
        } finally {
            // Disconnects and closes the reader on every return path inside the try.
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
