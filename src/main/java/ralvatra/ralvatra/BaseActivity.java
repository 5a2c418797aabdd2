package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * What every screen shares: the backend and image loaders, the shop context from the "shopid" and
 * "isShop" extras, the error dialog, the footer banner, the type-to-screen routing and one options
 * menu.
 */
public class BaseActivity extends FragmentActivity {
    protected JSONFunctions loader = JSONFunctions.getInstance();
    protected ImageLoader imgloader = ImageLoader.getInstance();
    protected String shopId;
    protected boolean isShop;
    private String shareString;

    /**
     * The screen that each server type opens, with the server id in the extra "id".
     */
    static final HashMap<String, Class<?>> screens = new HashMap<String, Class<?>>();
    static {
        screens.put("post", ItemActivity.class);
        screens.put("extra", ItemActivity.class);
        screens.put("web", WebpageActivity.class);
        screens.put("itemlist", ItemListActivity.class);
        screens.put("list", ItemListActivity.class);
        screens.put("newslist", NewsListActivity.class);
        screens.put("gallerylist", GalleryListActivity.class);
        screens.put("gallery", GalleryMainActivity.class);
        screens.put("comments", CommentsListActivity.class);
        screens.put("category", CategoryListActivity.class);
        screens.put("forumlist", ForumList.class);
        screens.put("bulletins", BulletinListActivity.class);
        screens.put("cinema", NowInCinemaActivity.class);
        screens.put("tvchannel", TVChannelActivity.class);
        screens.put("trains", TrainsMain.class);
        screens.put("courses", CoursesActivity.class);
        screens.put("fssp", FSSPSearch.class);
        screens.put("orders", OrdersList.class);
        screens.put("about", AboutActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shopId = getIntent().getStringExtra("shopid");
        isShop = getIntent().getBooleanExtra("isShop", false);
    }

    /**
     * True for the two failures of JSONFunctions: null (no connection) and "error0" (server error).
     */
    protected boolean isError(String result) {
        return result == null || result.equals("error0");
    }

    /**
     * A subscription that was not saved: the box shows the state it had again, without sending it.
     */
    protected void unsaved(CompoundButton box, String state, CompoundButton.OnCheckedChangeListener listener) {
        box.setOnCheckedChangeListener(null);
        box.setChecked(state.equals("0"));
        box.setOnCheckedChangeListener(listener);
    }

    /**
     * An inline ad's height across the given width: its h:w proportion, or, without a "w", the
     * image's own height.
     */
    protected int adHeight(JSONObject ad, int width) {
        return ad.optInt("w", 0) > 0 ? width * ad.optInt("h", 0) / ad.optInt("w", 0) : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Tells the user why a load failed; the screen stays as it was.
     */
    public void showErrorDialog(Activity a, String result) {
        if (a.isFinishing()) return;
        new AlertDialog.Builder(a)
                .setMessage(result == null ? R.string.error_connection : R.string.error_server)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the footer ad {img,type,id,w,h} across the screen width; empty or bad JSON hides it.
     */
    protected void initFooterBanner(String footerAd) {
        ImageView banner = (ImageView) findViewById(R.id.footerBanner);
        if (banner == null) return;
        try {
            final JSONObject ad = new JSONObject(footerAd);
            int width = getResources().getDisplayMetrics().widthPixels;
            banner.setLayoutParams(new LinearLayout.LayoutParams(width, width * ad.getInt("h") / ad.getInt("w")));
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(ad.optString("type"), ad.optString("id"));
                }
            });
            imgloader.displayImage(ad.getString("img"), banner);
            banner.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            banner.setVisibility(View.GONE);
        }
    }

    public void openActivity(String type, String id) {
        openActivity(type, id, null);
    }

    public void openActivity(String type, String id, String extra) {
        openActivity(type, id, extra, null);
    }

    /**
     * Opens the screen of a server type; an unknown type does nothing.
     */
    public void openActivity(String type, String id, String extra, String title) {
        Class<?> screen = screens.get(type);
        if (screen == null) return;
        Intent intent = new Intent(this, screen);
        intent.putExtra("id", id);
        intent.putExtra("extra", extra);
        intent.putExtra("title", title);
        intent.putExtra("city", Config.appCity);
        startActivity(intent);
    }

    /**
     * Makes the Share item appear; a tap sends the title with the page's public address.
     */
    protected void sharePage(String path, String title) {
        shareText(title + " " + Config.shareURL + "/" + path);
    }

    protected void shareText(String text) {
        shareString = text;
        supportInvalidateOptionsMenu();
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) return onPrepareOptionsPanel(view, menu);
        return super.onPreparePanel(featureId, view, menu);
    }

    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        return super.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, view, menu);
    }

    public void onActionSend() {
    }

    public void onActionReply() {
    }

    public void onActionSettings(View view) {
    }

    /**
     * The search of a shop screen: the query goes to the goods of this shop ("all": of every shop);
     * of a forum list: to the forum's threads.
     */
    private void search(final Class<?> screen) {
        final EditText query = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.search)
                .setView(query)
                .setPositiveButton(R.string.find, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(BaseActivity.this, screen)
                                .putExtra("search", query.getText().toString()).putExtra("shopid", shopId));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private boolean overrides(String name, Class<?>... params) {
        try {
            return getClass().getMethod(name, params).getDeclaringClass() != BaseActivity.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem basket = menu.findItem(R.id.action_basket);
        basket.setVisible(isShop);
        try {
            basket.setTitle(getString(R.string.basket_count, new ShopBasket(this).getBasket().length()));
        } catch (Exception e) {
        }
        menu.findItem(R.id.action_share).setVisible(shareString != null);
        menu.findItem(R.id.action_reply).setVisible(overrides("onActionReply")
                && (!(this instanceof BulletinListActivity) || ((BulletinListActivity) this).allowAdd));
        menu.findItem(R.id.action_send).setVisible(overrides("onActionSend")
                && (!(this instanceof ShopItemList) || ((ShopItemList) this).editable));
        menu.findItem(R.id.action_settings).setVisible(overrides("onActionSettings", View.class)
                && (!(this instanceof ForumThread) || !((ForumThread) this).noPreferences));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_basket) {
            startActivity(new Intent(this, ShopItemList.class).putExtra("id", "basket").putExtra("shopid", shopId));
        } else if (id == R.id.action_search && shopId != null) {
            search(ShopItemList.class);
        } else if (id == R.id.action_search && this instanceof ForumList) {
            search(ForumList.class);
        } else if (id == R.id.action_search) {
            onSearchRequested();
        } else if (id == R.id.action_share) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(Intent.createChooser(send, getString(R.string.share)));
        } else if (id == R.id.action_reply) {
            onActionReply();
        } else if (id == R.id.action_send) {
            onActionSend();
        } else if (id == R.id.action_settings) {
            onActionSettings(null);
        } else if (id == R.id.action_appsettings) {
            startActivity(new Intent(this, UserSettingActivity.class));
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
