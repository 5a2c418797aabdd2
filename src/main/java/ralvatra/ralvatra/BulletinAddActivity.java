package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import nl.changer.polypicker.ImagePickerActivity;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form for a new bulletin in the city passed as "city", optionally in the category
 * "categoryid"/"categorytitle", or for editing the bulletin "editid". It needs a verified phone:
 * the bulletin is sent with one of the stored phones and its key, together with the category's
 * own fields, the photos and an optional place, as one multipart request. On success it returns
 * RESULT_OK and, unless "showMy" is false, opens the user's own bulletins.
 */
public class BulletinAddActivity extends BaseActivity {
    private static final int REQUEST_VERIFY = 2;
    private static final int REQUEST_CATEGORY = 1;
    private static final int REQUEST_PHOTOS = 3;
    private static final int REQUEST_PLACE = 4;
    private static final int REQUEST_NICKNAME = 5;

    private String city;
    private String categoryId;
    private String editId;
    private boolean showMy;
    PhonesManager pm;
    private LinearLayout fieldsLL;
    /** The value chosen for each field key of the category, sent as one JSON object. */
    private JSONObject fields = new JSONObject();
    /** Photos already on the server (when editing) that the user keeps. */
    private ArrayList<String> oldPhotos = new ArrayList<String>();
    /** Picked files, uploaded with the form. */
    private ArrayList<File> newPhotos = new ArrayList<File>();
    private String lat;
    private String lon;
    private boolean started = false;
    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bulletinadd);

        city = getIntent().getStringExtra("city");
        if (city == null) {
            city = Config.appCity;
        }
        editId = getIntent().getStringExtra("editid");
        showMy = getIntent().getBooleanExtra("showMy", true);
        pm = new PhonesManager(this);
        fieldsLL = (LinearLayout) findViewById(R.id.bulletinFields);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading11)
                .showImageOnFail(R.drawable.nophoto)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        setTitle(getString(editId == null ? R.string.bulletinadd_title : R.string.bulletinadd_edittitle));

        // The list passes its title as a CharSequence (getTitle()).
        CharSequence categoryTitle = getIntent().getCharSequenceExtra("categorytitle");
        if (getIntent().getStringExtra("categoryid") != null) {
            setCategory(getIntent().getStringExtra("categoryid"), categoryTitle);
        }

        if (checkAuth()) {
            start();
        }
    }

    /**
     * Runs once a phone is stored: fills the phone choice, then loads the bulletin to edit or the
     * fields of the given category.
     */
    private void start() {
        if (started) {
            return;
        }
        started = true;

        Spinner phones = (Spinner) findViewById(R.id.bulletinPhone);
        ArrayAdapter<String> phonesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pm.getPhones());
        phonesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phones.setAdapter(phonesAdapter);

        if (editId != null) {
            new EditLoadTask().execute();
        } else if (categoryId != null) {
            new FieldsTask().execute();
        }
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

    private void setCategory(String id, CharSequence title) {
        categoryId = id;
        Button category = (Button) findViewById(R.id.bulletinCategory);
        category.setText(title != null && title.length() > 0 ? title : getString(R.string.bulletinadd_category));
    }

    /**
     * Opens the category picker; the typed title goes along as "request" so the picker can
     * suggest matching categories.
     */
    public void selectCategory(View v) {
        Intent intent = new Intent();
        intent.setClass(this, BulletinCategorySelectorActivity.class);
        intent.putExtra("city", city);
        EditText title = (EditText) findViewById(R.id.bulletinTitle);
        if (title.length() > 0) {
            intent.putExtra("request", title.getText().toString());
        }
        startActivityForResult(intent, REQUEST_CATEGORY);
    }

    public void selectPlace(View v) {
        Intent intent = new Intent();
        intent.setClass(this, SelectOnMapAcitivty.class);
        startActivityForResult(intent, REQUEST_PLACE);
    }

    public void addPhoto(View v) {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        nl.changer.polypicker.Config config = new nl.changer.polypicker.Config.Builder().setSelectionLimit(10).build();
        ImagePickerActivity.setConfig(config);
        startActivityForResult(intent, REQUEST_PHOTOS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_VERIFY:
            // The form cannot be sent without a phone, so a cancelled verification closes it.
            if (resultCode == RESULT_OK && pm.getPhones().length > 0) {
                start();
            } else {
                finish();
            }
            break;
        case REQUEST_CATEGORY:
            if (resultCode == RESULT_OK) {
                String newId = data.getStringExtra("sId");
                if (!newId.equals(categoryId)) {
                    fields = new JSONObject();
                }
                setCategory(newId, data.getStringExtra("sTitle"));
                new FieldsTask().execute();
            }
            break;
        case REQUEST_PHOTOS:
            if (resultCode == RESULT_OK) {
                Parcelable p[] = data.getParcelableArrayExtra("nl.changer.changer.nl.polypicker.extra.selected_image_uris");
                for (int i = 0; i < p.length; i++) {
                    // Picker URIs are bare paths; spaces are escaped so they parse as a file URI.
                    Uri img = Uri.parse("file://" + p[i].toString().replace(" ", "%20"));
                    try {
                        newPhotos.add(new File(new URI(img.toString())));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                showPhotos();
            }
            break;
        case REQUEST_PLACE:
            if (resultCode == RESULT_OK) {
                lat = data.getStringExtra("lat");
                lon = data.getStringExtra("lon");
                showPlace();
            }
            break;
        case REQUEST_NICKNAME:
            // The nickname was asked for by the server, so the form is sent again.
            if (resultCode == RESULT_OK) {
                submit(null);
            }
            break;
        }
    }

    private void showPlace() {
        TextView place = (TextView) findViewById(R.id.bulletinPlace);
        if (lat != null && lat.length() > 0 && lon != null && lon.length() > 0) {
            place.setText(String.format(getString(R.string.bulletinadd_place), lat, lon));
        } else {
            place.setText(getString(R.string.bulletinadd_noplace));
        }
    }

    /**
     * Kept server photos first, then the picked files; a tap asks whether to remove that photo.
     */
    private void showPhotos() {
        LinearLayout photosLL = (LinearLayout) findViewById(R.id.bulletinPhotos);
        photosLL.removeAllViews();

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

        int total = oldPhotos.size() + newPhotos.size();
        for (int i = 0; i < total; i++) {
            ImageView image = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            image.setLayoutParams(lp);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String url;
            if (i < oldPhotos.size()) {
                url = oldPhotos.get(i);
            } else {
                url = Uri.fromFile(newPhotos.get(i - oldPhotos.size())).toString();
            }

            final int index = i;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BulletinAddActivity.this);
                    builder.setMessage(getString(R.string.bulletinadd_removephoto));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (index < oldPhotos.size()) {
                                oldPhotos.remove(index);
                            } else {
                                newPhotos.remove(index - oldPhotos.size());
                            }
                            showPhotos();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), null);
                    builder.create().show();
                }
            });

            photosLL.addView(image);
            imgloader.displayImage(url, image, options);
        }
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton(getString(R.string.ok), null);
        builder.create().show();
    }

    @Override
    public void onActionSend() {
        submit(null);
    }

    /**
     * Checks the required parts (category, title, text), then sends the form with the chosen
     * phone and its key.
     */
    public void submit(View v) {
        EditText title = (EditText) findViewById(R.id.bulletinTitle);
        EditText text = (EditText) findViewById(R.id.bulletinText);
        EditText price = (EditText) findViewById(R.id.bulletinPrice);
        Spinner phones = (Spinner) findViewById(R.id.bulletinPhone);

        if (categoryId == null) {
            showMessage(getString(R.string.bulletinadd_nocategory));
            return;
        }
        if (title.getText().toString().trim().length() == 0) {
            showMessage(getString(R.string.bulletinadd_notitle));
            return;
        }
        if (text.getText().toString().trim().length() == 0) {
            showMessage(getString(R.string.bulletinadd_notext));
            return;
        }
        if (!checkAuth()) {
            return;
        }

        String phone = (String) phones.getSelectedItem();
        if (phone == null) {
            phone = pm.getPhones()[0];
        }
        // The price is sent as a whole number of roubles; an empty field means no price.
        String priceS = price.getText().toString().replaceAll("[^0-9]", "");
        if (priceS.length() == 0) {
            priceS = "0";
        }

        SendTask st = new SendTask();
        // Order matters: SendTask reads phone at 0, key at 1, title at 2, text at 3 and price at 4.
        String p[] = { phone, pm.getKeyForPhone(phone), title.getText().toString(), text.getText().toString(), priceS };
        st.execute(p);
    }

    /**
     * Loads the bulletin being edited and fills the form with it.
     */
    private class EditLoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(BulletinAddActivity.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return loader.getJSON("bulletin", editId);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            if (isError(result)) {
                showErrorDialog(BulletinAddActivity.this, result);
                return;
            }

            try {
                JSONObject json = new JSONObject(result);

                ((EditText) findViewById(R.id.bulletinTitle)).setText(json.optString("title"));
                ((EditText) findViewById(R.id.bulletinText)).setText(json.optString("text"));
                if (json.optInt("price") > 0) {
                    ((EditText) findViewById(R.id.bulletinPrice)).setText(String.valueOf(json.optInt("price")));
                }

                // Bulletin phones come without "+", the stored phones with it.
                String phone = "+" + json.optString("phone");
                String[] phones = pm.getPhones();
                for (int i = 0; i < phones.length; i++) {
                    if (phones[i].equals(phone)) {
                        ((Spinner) findViewById(R.id.bulletinPhone)).setSelection(i);
                    }
                }

                JSONObject f = json.optJSONObject("fields");
                fields = f != null ? f : new JSONObject();

                oldPhotos.clear();
                JSONArray photos = json.optJSONArray("photos");
                if (photos != null) {
                    for (int i = 0; i < photos.length(); i++) {
                        oldPhotos.add(photos.optString(i));
                    }
                }
                showPhotos();

                lat = json.optString("lat", null);
                lon = json.optString("lon", null);
                showPlace();

                if (json.optString("category").length() > 0) {
                    setCategory(json.optString("category"), json.optString("categorytitle"));
                    new FieldsTask().execute();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the fields of the chosen category, in the format the list's filter uses
     * ({"data":[{"title","key","values":[...]}]}), and shows one row per field. A tap picks one of
     * the field's values.
     */
    private class FieldsTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;
        private String category;

        @Override
        protected void onPreExecute() {
            category = categoryId;
            dialog = ProgressDialog.show(BulletinAddActivity.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            List<NameValuePair> data = new ArrayList<NameValuePair>(10);
            data.add(new BasicNameValuePair("category", category));
            return loader.sendData("getBulletinFields", data);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            fieldsLL.removeAllViews();

            if (isError(result)) {
                showErrorDialog(BulletinAddActivity.this, result);
                return;
            }
            // An empty reply means the category has no fields of its own.
            if (result.length() == 0) {
                return;
            }

            try {
                JSONArray data = new JSONObject(result).optJSONArray("data");
                if (data == null) {
                    return;
                }
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                for (int k = 0; k < data.length(); k++) {
                    final JSONObject sub = data.getJSONObject(k);
                    final String key = sub.optString("key");

                    View V = vi.inflate(R.layout.bulletinfilterlayout, fieldsLL, false);
                    TextView text = (TextView) V.findViewById(R.id.text1);
                    text.setText(sub.getString("title"));

                    final TextView subText = (TextView) V.findViewById(R.id.textView34);
                    if (fields.optString(key).length() > 0) {
                        subText.setText(fields.optString(key));
                        subText.setVisibility(View.VISIBLE);
                    } else {
                        subText.setVisibility(View.GONE);
                    }

                    JSONArray values = sub.getJSONArray("values");
                    final String[] valuesArray = new String[values.length()];
                    for (int j = 0; j < values.length(); j++) {
                        valuesArray[j] = values.optString(j);
                    }

                    V.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int selected = -1;
                            for (int j = 0; j < valuesArray.length; j++) {
                                if (valuesArray[j].equals(fields.optString(key))) {
                                    selected = j;
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(BulletinAddActivity.this);
                            builder.setTitle(sub.optString("title"));
                            builder.setSingleChoiceItems(valuesArray, selected, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        fields.put(key, valuesArray[which]);
                                    } catch (JSONException e) {
                                        Log.v("exception", e.toString());
                                    }
                                    subText.setText(valuesArray[which]);
                                    subText.setVisibility(View.VISIBLE);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), null);
                            builder.create().show();
                        }
                    });

                    fieldsLL.addView(V);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the whole form as multipart to "addBulletin", or "editBulletin" with the id when
     * editing. Photos are the parts photo0, photo1...; the kept server photos go as the JSON array
     * "images". Returns the reply as JSONFunctions.sendMultipart does.
     */
    private class SendTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(BulletinAddActivity.this, "", getString(R.string.sending), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                Charset utf = Charset.forName("UTF-8");

                if (editId != null) {
                    reqEntity.addPart("id", new StringBody(editId, utf));
                }
                reqEntity.addPart("phone", new StringBody(params[0], utf));
                reqEntity.addPart("key", new StringBody(params[1] != null ? params[1] : "", utf));
                reqEntity.addPart("city", new StringBody(city, utf));
                reqEntity.addPart("category", new StringBody(categoryId, utf));
                reqEntity.addPart("title", new StringBody(params[2], utf));
                reqEntity.addPart("text", new StringBody(params[3], utf));
                reqEntity.addPart("price", new StringBody(params[4], utf));
                reqEntity.addPart("fields", new StringBody(fields.toString(), utf));
                if (lat != null && lon != null) {
                    reqEntity.addPart("lat", new StringBody(lat, utf));
                    reqEntity.addPart("lon", new StringBody(lon, utf));
                }
                JSONArray kept = new JSONArray();
                for (String photo : oldPhotos) {
                    kept.put(photo);
                }
                reqEntity.addPart("images", new StringBody(kept.toString(), utf));
                for (int i = 0; i < newPhotos.size(); i++) {
                    reqEntity.addPart("photo" + i, new FileBody(newPhotos.get(i), "image/jpeg"));
                }
                return loader.sendMultipart(editId == null ? "addBulletin" : "editBulletin", reqEntity);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            if (isError(result)) {
                showErrorDialog(BulletinAddActivity.this, result);
                return;
            }

            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");

                if (status.equals("error")) {
                    showMessage(json.optString("message"));
                }
                // The server may ask for a nickname first; the form is sent again after it.
                if (status.equals("chooseusername")) {
                    Intent it = new Intent();
                    it.putExtra("mustReturn", true);
                    it.setClass(BulletinAddActivity.this, ChangeNickname.class);
                    startActivityForResult(it, REQUEST_NICKNAME);
                }
                if (status.equals("ok")) {
                    setResult(RESULT_OK, new Intent());
                    if (showMy) {
                        Intent my = new Intent();
                        my.setClass(BulletinAddActivity.this, BulletinListActivity.class);
                        my.putExtra("id", "my");
                        my.putExtra("city", city);
                        my.putExtra("title", getString(R.string.bulletinadd_my));
                        startActivity(my);
                    }
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showErrorDialog(BulletinAddActivity.this, "error0");
            }
        }
    }
}
