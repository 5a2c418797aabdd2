/*
 * Stores a shopping basket in default shared preferences as one JSON object keyed by item id, each
 * item holding a price and a quantity, alongside a basketid string. Each change reads the whole
 * object, edits it and writes it back with commit. checkId accepts any id while none is stored.
 * Removing the last item drops the stored id, and init empties the basket and drops the id.
 */
package ralvatra.ralvatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopBasket {
    private Context ctx;
    private SharedPreferences pref;

    public  ShopBasket(Context context){

        ctx = context;
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String basket = pref.getString("basket", null);
        if(basket == null)
            init();
    }
    public boolean checkId(String id){
        String storedid = pref.getString("basketid", null);
        // With no stored id, any id matches.
        return storedid==null?true:storedid.equals(id);
    }
    public void setId(String id){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("basketid", id);
        editor.commit();
    }
    public JSONObject getBasket() throws JSONException{
        String basket = pref.getString("basket", null);
        return new JSONObject(basket);
    }
    public void setBasket(JSONObject basket){

        SharedPreferences.Editor editor = pref.edit();
        Log.w("basket", basket.toString());
        editor.putString("basket", basket.toString());
        editor.commit();
    }
    public void setQuantity(String id, int q) throws JSONException{
        JSONObject basket = getBasket();

        JSONObject item = basket.optJSONObject(id);
        // The item must already be in the basket, since optJSONObject returns null for an unknown
        // id.
        item.put("quantity", q);
        basket.put(id, item);
        setBasket(basket);
    }
    public void removeItem(String id) throws JSONException{
        JSONObject basket = getBasket();
        basket.remove(id);
        SharedPreferences.Editor editor = pref.edit();
        // Emptying the basket drops the id, so checkId then accepts a different one.
        if(basket.length() == 0){
            editor.remove("basketid");
        }
        editor.commit();
        setBasket(basket);
    }
    public void addToBasket(String id, int q, long price) throws JSONException{
        JSONObject basket = getBasket();

        JSONObject item = basket.optJSONObject(id);
        if(item == null){
            item = new JSONObject();
        }
        item.put("price", price);
        // Quantities add up while the price is overwritten. For example, adding 2 and then 3
        // leaves quantity 5 with the latest price.
        item.put("quantity", item.optInt("quantity", 0) + q);

        basket.put(id, item);
        setBasket(basket);
    }
    public void init(){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("basket", new JSONObject().toString());
        editor.remove("basketid");
        editor.commit();
    }

}
