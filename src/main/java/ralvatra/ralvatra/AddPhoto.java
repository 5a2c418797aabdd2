package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import nl.changer.polypicker.ImagePickerActivity;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds one photo to the album passed as the "id" extra. The user picks it with the image picker
 * and sees it here; sending uploads it with the first stored phone and its key as a multipart
 * request ("addPhoto"). Returns RESULT_OK once the server has accepted it. Without a stored phone
 * it opens verification first.
 */
public class AddPhoto extends BaseActivity {
    private static final int REQUEST_PICK = 0;
    private static final int REQUEST_VERIFY = 2;
    private static final int REQUEST_NICKNAME = 3;

    /** Preview of the picked file, scaled down. */
    private Bitmap photo;
    private File file;
    PhonesManager pm;
    String id;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        id = getIntent().getStringExtra("id");
        pm = new PhonesManager(this);

        setContentView(R.layout.addphoto);
        setTitle(getString(R.string.addphoto_title));

        // After a rotation the picked file is kept and the picker is not opened again.
        if (savedInstanceState != null && savedInstanceState.getString("file") != null) {
            showPhoto(new File(savedInstanceState.getString("file")));
        } else if (savedInstanceState == null && checkAuth()) {
            pick(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (file != null) {
            outState.putString("file", file.getPath());
        }
    }

    @Override
    protected void onDestroy() {
        if (photo != null) {
            photo.recycle();
            photo = null;
        }
        super.onDestroy();
    }

    private boolean checkAuth() {
        if (pm.getPhones().length > 0) {
            return true;
        }
        Intent it = new Intent();
        it.setClass(this, VerificationActivity.class);
        startActivityForResult(it, REQUEST_VERIFY);
        return false;
    }

    /**
     * Opens the picker for a single photo.
     */
    public void pick(View v) {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        nl.changer.polypicker.Config config = new nl.changer.polypicker.Config.Builder().setSelectionLimit(1).build();
        ImagePickerActivity.setConfig(config);
        startActivityForResult(intent, REQUEST_PICK);
    }

    /**
     * Uploads the picked photo; without one, the picker opens instead.
     */
    public void submit(View v) {
        if (file == null) {
            pick(null);
            return;
        }
        if (checkAuth()) {
            UploadTask up = new UploadTask();
            // Order matters: UploadTask reads phone at 0 and key at 1.
            String p[] = { pm.getPhones()[0], pm.getKeys()[0] };
            up.execute(p);
        }
    }

    @Override
    public void onActionSend() {
        submit(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_VERIFY:
            // No phone, no upload: a cancelled verification closes the screen.
            if (resultCode == RESULT_OK && pm.getPhones().length > 0) {
                if (file == null) {
                    pick(null);
                }
            } else {
                finish();
            }
            break;
        case REQUEST_PICK:
            if (resultCode == RESULT_OK) {
                Parcelable p[] = data.getParcelableArrayExtra("nl.changer.changer.nl.polypicker.extra.selected_image_uris");
                if (p != null && p.length > 0) {
                    // Picker URIs are bare paths; spaces are escaped so they parse as a file URI.
                    Uri img = Uri.parse("file://" + p[0].toString().replace(" ", "%20"));
                    try {
                        showPhoto(new File(new URI(img.toString())));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            } else if (file == null) {
                // Nothing picked and nothing to send.
                finish();
            }
            break;
        case REQUEST_NICKNAME:
            // The server wanted a nickname first; the photo is sent again.
            if (resultCode == RESULT_OK) {
                submit(null);
            }
            break;
        }
    }

    /**
     * Decodes the file at about 600 pixels for the preview.
     */
    private void showPhoto(File f) {
        file = f;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), bounds);
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= 600 || bounds.outHeight / (sample * 2) >= 600) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;

        if (photo != null) {
            photo.recycle();
        }
        photo = BitmapFactory.decodeFile(f.getPath(), opts);

        ImageView preview = (ImageView) findViewById(R.id.photoPreview);
        if (photo != null) {
            preview.setImageBitmap(photo);
        } else {
            preview.setImageResource(R.drawable.nophoto);
        }
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton(getString(R.string.ok), null);
        builder.create().show();
    }

    /**
     * Posts the parts "id" (album), "phone", "key" and the file "photo". Returns the reply as
     * JSONFunctions.sendMultipart does.
     */
    private class UploadTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(AddPhoto.this, "", getString(R.string.sending), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                Charset utf = Charset.forName("UTF-8");
                reqEntity.addPart("id", new StringBody(id, utf));
                reqEntity.addPart("phone", new StringBody(params[0], utf));
                reqEntity.addPart("key", new StringBody(params[1], utf));
                reqEntity.addPart("photo", new FileBody(file, "image/jpeg"));
                return loader.sendMultipart("addPhoto", reqEntity);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            if (isError(result)) {
                showErrorDialog(AddPhoto.this, result);
                return;
            }

            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");

                if (status.equals("error")) {
                    showMessage(json.optString("message"));
                }
                if (status.equals("chooseusername")) {
                    Intent it = new Intent();
                    it.putExtra("mustReturn", true);
                    it.setClass(AddPhoto.this, ChangeNickname.class);
                    startActivityForResult(it, REQUEST_NICKNAME);
                }
                if (status.equals("ok")) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showErrorDialog(AddPhoto.this, "error0");
            }
        }
    }
}
