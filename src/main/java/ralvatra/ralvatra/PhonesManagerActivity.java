/*
 * Shows the stored phones in a list below a header of buttons, and tapping a phone opens a dialog
 * to deauthorise it or make it the main one. Deauthorising sends the phone and its key to the
 * server on a background task and removes the entry locally at once, so the list changes before
 * the server replies. The adapter reloads the phones from PhonesManager on every
 * notifyDataSetChanged call. That is how local edits, and numbers added on the verification
 * screen, reach the list. Main status follows list order, so the first entry is labelled as main.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonesManagerActivity extends BaseActivity{
    /**
     * Shared by the click handlers and the adapter; every read and change of phone data goes
     * through it.
     */
    PhonesManager pm;
    /**
     * Kept so that onActivityResult can refresh the list.
     */
    PhonesAdapter dadapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pm = new PhonesManager(this);
        setContentView(R.layout.listviewwithbanner);
        setTitle(getString(R.string.authenticatedphones));

        ListView lv = (ListView)findViewById(R.id.emptylinear);
        View header = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.phonesmanagerbuttons, lv, false);
        // The header occupies list position 0 and takes no clicks, so phone i appears at
        // position i+1. All uses of position below subtract 1 for this.
        lv.addHeaderView(header, null, false);
        // Create the adapter to convert the array to views
        final PhonesAdapter adapter = new PhonesAdapter(this);
        dadapter = adapter;
        // Attach the adapter to a ListView

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                Log.v("status", "position "+position);
                String[] actions;
                // Position 1 is the first phone, which is already main, so it gets only
                // deauthorise and cancel. The other rows also get a make-main action in the
                // middle.
                if(position == 1){
                    actions = new String[]{getString(R.string.deauth), getString(R.string.cancel)};
                }else{
                    actions = new String[]{getString(R.string.deauth), getString(R.string.phonesmanageractivity_1), getString(R.string.cancel)};
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(PhonesManagerActivity.this);
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if(which == 0){
                            DeauthTask dt = new DeauthTask();
                            // Phone and key are read before removePhone, so the task gets the pair
                            // being removed. For example, tapping position 3 sends entry 2.
                            dt.execute(pm.getPhones()[position-1], pm.getKeys()[position-1]);
                            pm.removePhone(position-1);
                            adapter.notifyDataSetChanged();
                        }
                        if(which == 1){
                            // For the first phone, which 1 is cancel, so this check makes that
                            // choice do nothing.
                            if(position != 1){
                                pm.makePhoneMain(position-1);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
    }
    /**
     * Takes a View so it can serve as a button click handler. The result is handled by
     * onActivityResult whatever the request code.
     */
    public void addNumber(View V){
        Intent intent = new Intent();
        intent.setClass(this, VerificationActivity.class);
        this.startActivityForResult(intent, 2);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes whatever the request or result code, which picks up a number registered on the
        // other screen.
        dadapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }
    private class PhonesAdapter extends BaseAdapter {
        Context context;
        /**
         * Snapshot of the stored phones, replaced on each notifyDataSetChanged. Adapter positions
         * ignore the header, so adapter position 0 is the first phone.
         */
        String[] phones;

        public PhonesAdapter(Context ctx) {
            context = ctx;
            phones = pm.getPhones();
        }
        @Override
        public void notifyDataSetChanged() {
            // Reloads before notifying so that getCount and getView read the new list.
            phones = pm.getPhones();
            super.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return phones.length;
        }

        @Override
        public Object getItem(int position) {
            return phones[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            TextView label = (TextView)convertView.findViewById(android.R.id.text1);
            TextView description = (TextView)convertView.findViewById(android.R.id.text2);
            label.setText(phones[position]);
            // Adapter position 0 is the first stored phone, which is the main one.
            if(position == 0)
                description.setText(getString(R.string.phonesmanageractivity_2));
            else
                description.setText(getString(R.string.phonesmanageractivity_3));
            return convertView;
        }
    }
    /**
     * Posts a deauth request for one phone and key, passed as params in that order, and shows a
     * progress dialog while it runs.
     */
    private class DeauthTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            // Stays up until onPostExecute dismisses it on either path.
            dialog = ProgressDialog.show(PhonesManagerActivity.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> data = new ArrayList<NameValuePair>(10);

            data.add(new BasicNameValuePair("phone", params[0]));
            data.add(new BasicNameValuePair("key", params[1]));

            // The reply string is checked with isError before it is parsed as JSON.
            return loader.sendData("deauth", data);
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // Error results skip JSON parsing and are shown directly.
            if (isError(result)) {
                dialog.dismiss();
                showErrorDialog(PhonesManagerActivity.this, result);
                return;
            }
            Log.v("result", result);
            dialog.dismiss();
            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");
                // An error status shows the server's message. The local entry was already removed
                // before the task ran, whatever the status.
                if(status.equals("error")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(PhonesManagerActivity.this);
                    builder.setMessage(json.getString("message"));
                    builder.setCancelable(true);
                    builder.setNeutralButton(getString(R.string.ok), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                if(status.equals("ok")){

                }
            } catch (JSONException e) {
                // A reply that is not valid JSON is shown as an error with its raw text.
                e.printStackTrace();
                showErrorDialog(PhonesManagerActivity.this, result);
            }
        }
    }
}
