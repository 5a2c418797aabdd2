/*
 * Keeps a list of phone numbers and a parallel list of keys in the default shared preferences,
 * each saved as one string joined with '|'. Entry i of the phone list pairs with entry i of the
 * key list, so each method that changes one list rewrites both in the same editor commit, which
 * keeps their order and length aligned. Readers split the stored string back into an array on
 * every call, so no copy is cached. The constructor writes empty values on first use so that later
 * reads find both keys present. Position 0 is the main phone, and makePhoneMain moves an entry
 * there.
 */
package ralvatra.ralvatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhonesManager {
    private Context ctx;
    /**
     * Most readers fetch this again from the context before use, but removePhone and makePhoneMain
     * use the instance set by the constructor or by an earlier call.
     */
    private SharedPreferences pref;

    public  PhonesManager(Context context){

        ctx = context;
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Null means the key was never written. An empty string is a valid empty list and is left
        // as it is.
        String phones = pref.getString("phones", null);
        if(phones == null)
            init();
    }

    public String[] getPhones(){
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        String phones = pref.getString("phones", null);
        Log.v("PhonesManager", phones);
        // An empty stored string maps to an empty array, because splitting "" would give one empty
        // element. For example, "111|222" gives two entries. The pipe is escaped because split
        // takes a regex.
        return phones.length() ==0?new String[0]:phones.split("\\|");
    }
    public String getPhonesString(){
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Returns the raw joined form, or an empty string when the key is absent.
        String phones = pref.getString("phones", "");

        return phones;
    }
    public String[] getKeys(){
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        String keys = pref.getString("keys", null);
        return keys.length() ==0?new String[0]:keys.split("\\|");
    }
    public boolean isPhone(String ph){
        boolean r = false;
        String[] phones = getPhones();
        for(String p : phones) {
            // Compares exact strings, so the same number written in a different format does not
            // match.
            if(ph.equals(p)) {
                r = true;
                break;
            }
        }
        return r;
    }
    public void removePhone(int index){
        String phones[] = getPhones();
        String keys[] = getKeys();

        List<String> plist = new ArrayList<String>(Arrays.asList(phones));
        List<String> klist = new ArrayList<String>(Arrays.asList(keys));
        // List.remove(int) shifts later entries down by one. Both lists shift the same way, so the
        // pairs stay aligned. An index out of range throws before anything is saved.
        plist.remove(index);
        klist.remove(index);

        String newphones[] = plist.toArray(new String[]{});
        String newkeys[] = klist.toArray(new String[]{});

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("phones", PhonesManager.implodeArray(newphones, "|"));
        editor.putString("keys", PhonesManager.implodeArray(newkeys, "|"));
        editor.commit();
    }
    public void makePhoneMain(int index){
        String phones[] = getPhones();
        String keys[] = getKeys();

        List<String> plist = new ArrayList<String>(Arrays.asList(phones));
        List<String> klist = new ArrayList<String>(Arrays.asList(keys));
        plist.remove(index);
        klist.remove(index);
        // phones and keys are the arrays read before the removal, so they still hold the chosen
        // entry. For example, [a,b,c] with index 2 becomes [c,a,b].
        plist.add(0, phones[index]);
        klist.add(0, keys[index]);

        String newphones[] = plist.toArray(new String[]{});
        String newkeys[] = klist.toArray(new String[]{});

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("phones", PhonesManager.implodeArray(newphones, "|"));
        editor.putString("keys", PhonesManager.implodeArray(newkeys, "|"));
        editor.commit();
    }
    public void registerPhone(String phone, String key){
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Appending at the end puts the new pair at the same index in both lists. Duplicates are
        // not checked, so registering a number twice stores two entries.
        String[] oldkeys = getKeys();
        String[] oldphones = getPhones();
        String[] phones = new String[oldphones.length+1];
        String[] keys = new String[oldkeys.length + 1];

        // fill the array with strings

        System.arraycopy(oldphones, 0, phones, 0, oldphones.length);
        System.arraycopy(oldkeys, 0, keys, 0, oldkeys.length);

        phones[oldphones.length] = phone;
        keys[oldkeys.length] = key;

        SharedPreferences.Editor editor = pref.edit();
        // A phone or key that contains '|' would read back as extra entries, so values must be
        // free of it.
        editor.putString("phones", PhonesManager.implodeArray(phones, "|"));
        editor.putString("keys", PhonesManager.implodeArray(keys, "|"));
        editor.commit();
    }
    public String getKeyForPhone(String phone){
        String[] phones = getPhones();
        String[] keys = getKeys();
        String key = null;
        // Returns the key of the first matching phone, or null when the phone is absent. This
        // relies on keys having at least as many entries as phones.
        for(int i = 0; i < phones.length; i++){
            if(phones[i].equals(phone)){
                key = keys[i];
                break;
            }
        }
        return key;
    }
    /**
     * Writes both lists empty in one commit, so the parallel lists start out aligned.
     */
    private void init(){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("phones", "");
        editor.putString("keys", "");
        editor.commit();
    }

    /**
     * Puts the glue between consecutive elements. An empty array gives "", and {"a","b"} with "|"
     * gives "a|b".
     */
    public static String implodeArray(String[] inputArray, String glueString) {

        /** Output variable */
        String output = "";

        if (inputArray.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(inputArray[0]);

            for (int i=1; i<inputArray.length; i++) {
                sb.append(glueString);
                sb.append(inputArray[i]);
            }

            output = sb.toString();
        }

        return output;
    }

}
