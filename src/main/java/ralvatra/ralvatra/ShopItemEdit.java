package ralvatra.ralvatra;

import android.os.Bundle;

/**
 * Does nothing beyond BaseActivity, so it never returns RESULT_OK and ShopItem does not reload.
 */
public class ShopItemEdit extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
