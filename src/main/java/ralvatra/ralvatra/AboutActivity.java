/*
 * Shows the about screen. Its write button hands a plain-text message to whichever app handles
 * ACTION_SEND, with a preset recipient, a subject built from Config.appName and body text taken
 * from resources.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.about);
    }

    public void onWriteClick(final View v) {
	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
		new String[] { "feedback@mail.example" });
	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Config.appName
		+ ", Android.");
	emailIntent.setType("text/plain");
	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
		getString(R.string.aboutactivity_1));
	startActivity(emailIntent);
    }
}
