/*
 * Lets the user view, replace and remove their avatar. onCreate and deleteAvatar send "getAvatar"
 * or "removeAvatar" through SendTask, using the first stored phone and key. submit opens a
 * one-image picker (request 0), and the picked file goes to ChangeAvatarCropper (request 1).
 * UploadTask posts the cropped JPEG that comes back as multipart data. Both tasks redraw the
 * avatar view and set the delete button's visibility from the JSON reply. Each action first calls
 * checkAuth, which sends the user to VerificationActivity when no phone is stored.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nl.changer.polypicker.ImagePickerActivity;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAvatar extends BaseActivity {
    /**
     * Supplies the stored phones and keys; every request here uses index 0 of both arrays.
     */
    PhonesManager pm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pm = new PhonesManager(this);
        setContentView(R.layout.changeavatar);

        Button deleteAvatar = (Button) findViewById(R.id.button5);
        // Hidden until a server reply shows an avatar that can be removed.
        deleteAvatar.setVisibility(View.GONE);

        if (checkAuth()) {
            SendTask st = new SendTask();
            // SendTask reads these by index: 0 is the phone, 1 is the key, 2 is the request type.
            String[] params = {pm.getPhones()[0], pm.getKeys()[0], "getAvatar"};
            st.execute(params);
        }

    }

    /**
     * Returns false after starting verification with request code 2, so the caller skips its
     * action this time.
     */
    private boolean checkAuth() {
        if (pm.getPhones().length > 0) {
            return true;
        } else {
            Intent intent = new Intent();
            intent.setClass(ChangeAvatar.this, VerificationActivity.class);
            startActivityForResult(intent, 2);
            return false;
        }
    }


    public void deleteAvatar(View view) {

        if (checkAuth()) {
            SendTask st = new SendTask();
            String[] params = {pm.getPhones()[0], pm.getKeys()[0], "removeAvatar"};
            st.execute(params);
        }

    }

    public void submit(View view) {

        if (checkAuth()) {
            Intent intent = new Intent(this, ImagePickerActivity.class);
            // A limit of one keeps the loop in onActivityResult to a single cropper launch.
            nl.changer.polypicker.Config config = new nl.changer.polypicker.Config.Builder().setSelectionLimit(1).build();
            ImagePickerActivity.setConfig(config);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == RESULT_OK) {

            // The picker returns its selection under this extra key as a Parcelable array.
            Parcelable[] parcelableUris = data.getParcelableArrayExtra("nl.changer.changer.nl.polypicker.extra.selected_image_uris");
            Uri[] uris = new Uri[parcelableUris.length];
            // System.arraycopy turns the Parcelable[] into a Uri[]; each element is checked at run
            // time and must be a Uri.
            System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);
            for (Uri img : uris) {
                img = Uri.parse("file://" + img.toString().replace(" ", "%20"));
                Intent intent = new Intent(ChangeAvatar.this, ChangeAvatarCropper.class);
                intent.putExtra("image", img.toString());
                startActivityForResult(intent, 1);
            }


        }

        // The cropper reports success with the custom code 1, not RESULT_OK, and a cancel returns
        // RESULT_CANCELED, which is ignored here.
        if (requestCode == 1 && resultCode == 1) {
            String result = data.getStringExtra("image");
            try {
                // The cropper returns an absolute file: URI from File.toURI, which new File(URI)
                // needs; a malformed string only logs a stack trace.
                File avatar = new File(new URI(result));
                Log.v("file", avatar.length() + "");
                UploadTask up = new UploadTask();
                up.execute(avatar);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Posts the cropped image, then shows the new avatar or the server's error message.
     */
    private class UploadTask extends AsyncTask<File, Void, String> {
        private ProgressDialog dialog;

        protected void onPreExecute() {
            dialog = ProgressDialog.show(ChangeAvatar.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(File... file) {
            String url = Config.apiURL + "?type=changeAvatar";
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            // Asks for a compressed reply; a gzip Content-Encoding is unwrapped below before
            // reading.
            httpPost.addHeader("Accept-Encoding", "gzip");

            try {
                // The multipart body carries key, phone and the JPEG file under "photo", the same
                // credentials SendTask sends as form pairs.
                MultipartEntity reqEntity = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);


                Charset utf = Charset.forName("UTF-8");
                reqEntity.addPart("key", new StringBody(
                        pm.getKeys()[0], utf));
                reqEntity.addPart("phone", new StringBody(
                        pm.getPhones()[0], utf));
                reqEntity.addPart("photo", new FileBody(
                        file[0], "image/jpeg"));
                httpPost.setEntity(reqEntity);

                HttpResponse response = client.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // On a non-200 status an empty string is returned. On network errors null is
                // returned, and onPostExecute shows the connection error.
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();

                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        content = new GZIPInputStream(content);
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } else {
                    Log.e(JSONFunctions.class.toString(),
                            "Failed to download file");
                }
            } catch (ClientProtocolException e) {
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                // Runs on every path, including the early null returns, so the client's
                // connections are released.
                client.getConnectionManager().shutdown();
            }

            return builder.toString();
        }


        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // Error results go to the shared error dialog and stop here, before any JSON parsing.
            if (isError(result)) {
                dialog.dismiss();
                showErrorDialog(ChangeAvatar.this, result);
                return;
            }
            Log.v("result", result);

            // The returned image is stretched to exactly fill the avatar view.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .cacheInMemory()
                    .cacheOnDisc()
                    .build();

            dialog.dismiss();

            try {
                JSONObject json = new JSONObject(result);

                String status = json.getString("status");

                // "error" shows the server's message, "ok" loads the new URL and reveals the
                // delete button; any other status changes nothing.
                if (status.equals("error")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ChangeAvatar.this);

                    builder.setMessage(json.getString("message"));
                    builder.setCancelable(true);
                    builder.setNeutralButton(getString(R.string.ok),
                            null);
                    // This local AlertDialog shadows the progress dialog field, which was already
                    // dismissed above.
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }

                if (status.equals("ok")) {

                    ImageView avatar = (ImageView) findViewById(R.id.imageViewAvatar);

                    imgloader.displayImage(json.optString("url"), avatar, options);

                    Button deleteAvatar = (Button) findViewById(R.id.button5);
                    deleteAvatar.setVisibility(View.VISIBLE);


                }


            } catch (JSONException e1) {
                e1.printStackTrace();
            }


        }
    }

    private class SendTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        /**
         * Keeps the request parameters so onPostExecute can tell which request this reply belongs
         * to.
         */
        private String[] task;

        protected void onPreExecute() {
            dialog = ProgressDialog.show(ChangeAvatar.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // AsyncTask runs onPostExecute after doInBackground returns, so the UI thread sees
            // this assignment.
            task = params;

            List<NameValuePair> data = new ArrayList<NameValuePair>(10);
            data.add(new BasicNameValuePair("phone", params[0]));
            data.add(new BasicNameValuePair("key", params[1]));

            // params[2] names the server request, either "getAvatar" or "removeAvatar" in this
            // file.
            return loader.sendData(params[2], data);
        }

        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            if (isError(result)) {
                dialog.dismiss();
                showErrorDialog(ChangeAvatar.this, result);
                return;
            }
            Log.v("result", result);

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .cacheInMemory()
                    .cacheOnDisc()
                    .build();

            dialog.dismiss();

            try {
                JSONObject json = new JSONObject(result);
                // Both requests answer with the current avatar URL under "avatar", so they share
                // this display code.
                if (task[2].equals("getAvatar") || task[2].equals("removeAvatar")) {
                    ImageView avatar = (ImageView) findViewById(R.id.imageViewAvatar);

                    imgloader.displayImage(json.optString("avatar"), avatar, options);

                    Button deleteAvatar = (Button) findViewById(R.id.button5);
                    // A URL containing "user73" hides the delete button; any other URL, including
                    // an empty one from a missing key, shows it.
                    if (json.optString("avatar").contains("user73"))
                        deleteAvatar.setVisibility(View.GONE);
                    else
                        deleteAvatar.setVisibility(View.VISIBLE);


                }


            } catch (JSONException e1) {
                e1.printStackTrace();
            }


        }
    }
}
