package ralvatra.ralvatra;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * onCreate does not call super.onCreate, so Android throws SuperNotCalledException when it starts.
 */
public class AddPhoto extends BaseActivity {
    private Bitmap photo;
    PhonesManager pm;
    String id;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

    }
}
