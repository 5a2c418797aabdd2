/*
 * Plays the video at the intent's "url" full-screen with a MediaController, resuming from a saved
 * position after recreation. Any failure during setup shows a toast instead.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoActivity extends Activity {

	private VideoView mVideoView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	        
		
		try{
			String url = getIntent().getStringExtra("url");
			Log.v("url", url);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
	        setContentView(R.layout.videodisplay);
	        mVideoView = (VideoView) findViewById(R.id.videoView1);
	        
	        Uri vidUri = Uri.parse(url);
	        mVideoView.setVideoURI(vidUri);

	        MediaController vidControl = new MediaController(this);

	        //set the media controller buttons
	        
	        mVideoView.setMediaController(vidControl);
		    // Starts at 0 unless a saved position exists.
		    int pos = 0;
		    if(savedInstanceState != null)
		    	pos = savedInstanceState.getInt("pos");
		    mVideoView.seekTo(pos);
		    mVideoView.start();
		    
		}catch(Exception e){
			// A missing or unparsable url also ends up here.
			Toast.makeText(this, "Error connecting", Toast.LENGTH_SHORT).show();
			Log.v("Error", e.toString());
		}

    }
    @Override
	protected void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		// the view is missing when onCreate failed before it was found
		if(mVideoView != null && mVideoView.isPlaying()){
			// The position is saved only while playing, so a paused video restarts at 0.
			outState.putInt("pos", mVideoView.getCurrentPosition());
		}
	}
}
