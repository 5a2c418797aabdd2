package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a shop item: title, price, discount price and description. With the "item" extra (the
 * item's JSON from ShopItem) it edits that item; with the "category" extra (from ShopItemList) it
 * adds a new item to that category. Save sends "editShopItem"; on status "ok" the screen returns
 * RESULT_OK, so the caller reloads.
 */
public class ShopItemEdit extends BaseActivity {
    private PhonesManager pm;
    /**
     * Id of the edited item; null when a new item is added to category.
     */
    private String itemId;
    private String category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopitemedit);
        pm = new PhonesManager(this);

        category = getIntent().getStringExtra("category");
        String item = getIntent().getStringExtra("item");

        if (item != null) {
            setTitle(getString(R.string.shopitemedit_edit));
            try {
                JSONObject data = new JSONObject(item);
                // ShopItem sends only the item's data; its "id" field, or else an "id" extra,
                // names the item.
                itemId = data.optString("id", getIntent().getStringExtra("id"));
                ((EditText) findViewById(R.id.editTitle)).setText(data.optString("title"));
                ((EditText) findViewById(R.id.editPrice)).setText(data.optString("price"));
                ((EditText) findViewById(R.id.editDiscount)).setText(data.optString("discount"));
                ((EditText) findViewById(R.id.editDescription)).setText(data.optString("description"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setTitle(getString(R.string.shopitemedit_new));
        }
    }

    private String field(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Save button (android:onClick). A title and a price are required; the discount may be empty.
     */
    public void onSave(View view) {
        String title = field(R.id.editTitle);
        String price = field(R.id.editPrice);
        String discount = field(R.id.editDiscount);

        if (title.length() == 0 || !price.matches("\\d+(\\.\\d+)?")
                || !discount.matches("(\\d+(\\.\\d+)?)?")) {
            AlertDialog.Builder msg = new AlertDialog.Builder(this);
            msg.setMessage(getString(R.string.shopitemedit_fill));
            msg.setPositiveButton(getString(R.string.ok), null);
            msg.create().show();
            return;
        }

        SaveTask st = new SaveTask();
        st.execute(title, price, discount, field(R.id.editDescription));
    }

    private class SaveTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(ShopItemEdit.this, "", getString(R.string.sending), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            // The first stored phone and its key identify the editor, as for a vote.
            String[] phones = pm.getPhones();
            if (phones.length > 0) {
                data.add(new BasicNameValuePair("phone", phones[0]));
                data.add(new BasicNameValuePair("key", pm.getKeyForPhone(phones[0])));
            }
            if (itemId != null) {
                data.add(new BasicNameValuePair("id", itemId));
            } else {
                data.add(new BasicNameValuePair("category", category));
            }
            data.add(new BasicNameValuePair("title", params[0]));
            data.add(new BasicNameValuePair("price", params[1]));
            data.add(new BasicNameValuePair("discount", params[2]));
            data.add(new BasicNameValuePair("description", params[3]));
            return loader.sendData("editShopItem", data);
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (isError(result)) {
                showErrorDialog(ShopItemEdit.this, result);
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                if (json.optString("status").equals("ok")) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    AlertDialog.Builder msg = new AlertDialog.Builder(ShopItemEdit.this);
                    msg.setMessage(json.optString("message", getString(R.string.error)));
                    msg.setPositiveButton(getString(R.string.ok), null);
                    msg.create().show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showErrorDialog(ShopItemEdit.this, "error0");
            }
        }
    }
}
