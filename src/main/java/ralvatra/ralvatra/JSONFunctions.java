/*
 * Talks to one server endpoint over HTTP POST through a process-wide singleton that initInstance
 * creates and getInstance returns. The constructor builds one shared client with 10-second connect
 * and read limits. initInstance then derives a device id once, and getJSON and sendData add it to
 * every request along with the push token, registration ids, device name, OS release and app
 * version code. getJSON fetches by type and query, sendData posts caller fields, and sendMultipart
 * sends a ready entity. Each returns the reply body with line breaks removed, "error0" on a
 * non-200 status, and null on most network failures.
 */
package ralvatra.ralvatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jaredrummler.android.device.DeviceName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class JSONFunctions {
    /**
     * Set once by initInstance and null until then, so getInstance returns null before the first
     * initInstance call.
     */
    private static JSONFunctions instance;
    private Context ctx;
    private HttpClient client;
    private SharedPreferences preferences;
    /**
     * Created in the constructor and exposed publicly; this class only creates it.
     */
    public MediaPlayer mp;
    public boolean isRegistered = false;
    /**
     * Push registration ids. getJSON and sendData send each one only while it is non-empty, so the
     * empty default leaves the field out of the request.
     */
    public String curRegId = "";
    public String prevRegId = "";
    /**
     * Supplies phone numbers; the first one is sent with basket and shop item requests.
     */
    PhonesManager pm;
    /**
     * Sent as android_app; stays 0 if the package lookup in the constructor fails.
     */
    private int versionCode;
    /**
     * Device id set by initInstance right after the instance is built, and shared by every request
     * from getJSON and sendData.
     */
    private static String UUID;

    /**
     * The shared client is built before the try block, so a failure reading package info or
     * preferences is only printed. It leaves versionCode at 0 and preferences null, and the
     * instance stays usable.
     */
    private JSONFunctions(Context context) {
        this.ctx = context;
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 10000;
        // Both limits are in milliseconds. A connection that takes longer than 10 s, or a read
        // that waits 10 s for data, raises an IOException that the request methods handle in their
        // catch blocks.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        this.client = new DefaultHttpClient(httpParameters);
        try {
            versionCode = this.ctx.getPackageManager().getPackageInfo(this.ctx.getPackageName(), 0).versionCode;
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this.ctx);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mp = new MediaPlayer();
        this.pm = new PhonesManager(context);
    }

    public static void initInstance(Context context) {
        // Later calls do nothing, even with another context, so the first context and device id
        // are kept for the whole process.
        if (instance == null) {
            instance = new JSONFunctions(context);
            UUID = getUUID(context);
        }
    }

    /**
     * Builds a stable id from three device values. The ANDROID_ID hash fills the high 64 bits, and
     * the device id hash shifted up 32 bits, ORed with the SIM serial hash, fills the low 64 bits.
     */
    private static String getUUID(Context ctx) {
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        String device = null, serial = null;
        // Current Android refuses both to ordinary apps; the id is then built from ANDROID_ID.
        try {
            device = tm.getDeviceId();
            serial = tm.getSimSerialNumber();
        } catch (SecurityException e) {
        }
        // Concatenating with "" turns a null from a refused lookup into the text "null", so
        // hashCode always has a string to work on.
        tmDevice = "" + device;
        tmSerial = "" + serial;
        androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid;
        // For example, when both telephony values are refused, both low-half hashes come from the
        // string "null", so such devices then differ only by the ANDROID_ID half.
        deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    public static JSONFunctions getInstance() {
        return instance;
    }

    /**
     * Returns the reply body for a read request. Search-style types send query as a POST field,
     * while every other type puts it into the URL as id.
     */
    public String getJSON(String type, String query) {
        String url;
        StringBuilder builder = new StringBuilder();
        // For example, type "news" with query "15" becomes ?type=news&id=15, while "search" keeps
        // only ?type=search. "bulletinSearch" is matched case-sensitively, unlike the other six
        // types.
        if (type.equalsIgnoreCase("search") | type.equalsIgnoreCase("gallerysearch") | type.equalsIgnoreCase("shopsearch") | type.equalsIgnoreCase("film") | type.equals("bulletinSearch") | type.equalsIgnoreCase("fullsearch") | type.equalsIgnoreCase("forumsearch")) {
            url = Config.apiURL + "?type=" + type;
        } else {
            url = Config.apiURL + "?type=" + type + "&id=" + query;
        }
        HttpPost httpPost = new HttpPost(url);
        // Asks for a compressed reply; the body is unwrapped below only when the server answers
        // with Content-Encoding gzip.
        httpPost.addHeader("Accept-Encoding", "gzip");

        boolean error = false;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // Must match the condition above, so a query that went into the URL is not sent again
            // as a field.
            if (type.equalsIgnoreCase("search") | type.equalsIgnoreCase("gallerysearch") | type.equalsIgnoreCase("shopsearch") | type.equalsIgnoreCase("film") | type.equals("bulletinSearch") | type.equalsIgnoreCase("fullsearch") | type.equalsIgnoreCase("forumsearch")) {
                nameValuePairs.add(new BasicNameValuePair("query", query));
            }

            // Push token from Firebase; the fields that follow are the same shared set that
            // sendData sends.
            nameValuePairs.add(new BasicNameValuePair("registrationId", FirebaseInstanceId.getInstance().getToken()));
            if (curRegId.length() > 0) {
                nameValuePairs.add(new BasicNameValuePair("curRegId", curRegId));
            }
            if (prevRegId.length() > 0) {
                nameValuePairs.add(new BasicNameValuePair("prevRegId", prevRegId));
            }

            // The phone is sent only for basket and shop item types, and only when PhonesManager
            // has at least one number. getPhones is called twice: once to test and once to take
            // the first entry.
            if ((type.equalsIgnoreCase("basket") || type.equalsIgnoreCase("shopitemlist") || type.equalsIgnoreCase("shopitem")) && pm.getPhones().length > 0) {
                nameValuePairs.add(new BasicNameValuePair("phone", pm.getPhones()[0]));
            }

            nameValuePairs.add(new BasicNameValuePair("deviceName", DeviceName.getDeviceName()));
            nameValuePairs.add(new BasicNameValuePair("osName", "Android " + android.os.Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("UUID", UUID));
            nameValuePairs.add(new BasicNameValuePair("android_app", String.valueOf(versionCode)));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // Blocks the calling thread until a reply arrives or a timeout fires.
            HttpResponse response = client.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Any status other than 200 returns "error0" without reading the body.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();

                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    content = new GZIPInputStream(content);
                }

                // Decodes with the platform default charset. readLine strips line breaks, so a
                // multi-line body comes back joined into one line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } else {
                return "error0";
            }
        } catch (ClientProtocolException e) {
            Log.v("clientprotocol", e.toString());
            error = true;
        } catch (IOException e) {
            // A read timeout while a host name still resolves is reported as "error0", the same
            // code as a bad status. A timeout with no connectivity, or any other IO error, yields
            // null.
            if (e instanceof SocketTimeoutException) {
                if (isInternetAvailable()) {
                    return "error0";
                }
            }
            Log.v("ioexception", e.toString());
            error = true;
        }

        if (error) return null;
        return builder.toString();
    }

    /**
     * Caller fields go first, then the shared device and registration fields; unlike getJSON, a
     * non-200 status is logged before returning "error0".
     */
    public String sendData(String type, List<NameValuePair> data) {
        // Only type goes into the URL; every other value travels in the form body.
        String url = Config.apiURL + "?type=" + type;
        HttpResponse hResponse = null;
        StringBuilder builder = new StringBuilder();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Accept-Encoding", "gzip");

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
            // Caller pairs are copied first as given, so a caller field with a shared name such as
            // UUID is sent twice.
            nameValuePairs.addAll(data);
            nameValuePairs.add(new BasicNameValuePair("UUID", UUID));
            nameValuePairs.add(new BasicNameValuePair("registrationId", FirebaseInstanceId.getInstance().getToken()));
            if (curRegId.length() > 0) {
                nameValuePairs.add(new BasicNameValuePair("curRegId", curRegId));
            }
            if (prevRegId.length() > 0) {
                nameValuePairs.add(new BasicNameValuePair("prevRegId", prevRegId));
            }

            if ((type.equalsIgnoreCase("basket") || type.equalsIgnoreCase("shopitemlist") || type.equalsIgnoreCase("shopitem")) && pm.getPhones().length > 0) {
                nameValuePairs.add(new BasicNameValuePair("phone", pm.getPhones()[0]));
            }

            nameValuePairs.add(new BasicNameValuePair("deviceName", DeviceName.getDeviceName()));
            nameValuePairs.add(new BasicNameValuePair("osName", "Android " + android.os.Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("android_app", String.valueOf(versionCode)));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            hResponse = client.execute(httpPost);

            StatusLine statusLine = hResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity hEntity = hResponse.getEntity();
                InputStream content = hEntity.getContent();

                Header contentEncoding = hResponse.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    content = new GZIPInputStream(content);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } else {
                Log.e(JSONFunctions.class.toString(), "Failed to download file");
                return "error0";
            }
        } catch (ClientProtocolException e) {
            Log.v("clientprotocol", e.toString());
            return null;
        } catch (IOException e) {
            // Same timeout rule as getJSON: "error0" when a host resolves, null otherwise.
            if (e instanceof SocketTimeoutException) {
                if (isInternetAvailable()) {
                    return "error0";
                }
            }
            Log.v("ioexception", e.toString());
            return null;
        }

        return builder.toString();
    }

    /**
     * Posts a multipart upload (form parts and files) as the given type, with a client of its own
     * and no timeouts. Returns the reply body, "error0" on a non-200 status and null on a network
     * error, as sendData does.
     */
    public String sendMultipart(String type, HttpEntity entity) {
        HttpPost httpPost = new HttpPost(Config.apiURL + "?type=" + type);
        httpPost.addHeader("Accept-Encoding", "gzip");
        httpPost.setEntity(entity);
        StringBuilder builder = new StringBuilder();
        try {
            // Uses a new client for each call rather than the shared one.
            HttpResponse response = new DefaultHttpClient().execute(httpPost);
            if (response.getStatusLine().getStatusCode() != 200) {
                return "error0";
            }
            InputStream content = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                content = new GZIPInputStream(content);
            }
            // Unlike the other two request methods, decodes the body as UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Tests connectivity with a DNS lookup of a fixed host on the calling thread; a lookup that
     * throws counts as offline.
     */
    public boolean isInternetAvailable() {
        try {
            InetAddress address = InetAddress.getByName("google.com");
            // An InetAddress never equals a String, so every address that resolves returns true.
            return !address.equals("");
        } catch (Exception e) {
            // ничего не делаем
        }
        return false;
    }
}
