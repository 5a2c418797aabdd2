/*
 * Shows the image whose URI arrives in the "image" extra for cropping. crop saves a 600 by 600
 * JPEG in the cache directory and returns its file URI with result code 1. cancel returns
 * RESULT_CANCELED.
 */
package ralvatra.ralvatra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChangeAvatarCropper extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changeavatarcrop);
        Uri image = Uri.parse(getIntent().getStringExtra("image"));
        CropImageView cropImageView = (CropImageView) findViewById(R.id.CropImageView);
        // The image loads in the background, so the screen appears before decoding finishes.
        cropImageView.setImageUriAsync(image);
    }


    public void crop(View view) {

        CropImageView cropImageView = (CropImageView) findViewById(R.id.CropImageView);

        Bitmap bitmap;

        // Asks the view for a 600 by 600 pixel crop of the selected area.
        bitmap = cropImageView.getCroppedImage(600, 600);

        try {
            // The fixed name means each crop overwrites the previous file.
            File f = new File(getApplicationContext().getCacheDir(), "avatar" + ".jpg");
            // createNewFile returns false when the file already exists; the stream below truncates
            // it either way.
            f.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG quality 85 sets the trade-off between upload size and image quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(bitmapdata);
                fos.flush();
            } finally {
                fos.close();
            }

            Intent result = new Intent();
            result.putExtra("image", f.toURI().toString());
            // ChangeAvatar treats exactly result code 1 as a finished crop.
            setResult(1, result);
            finish();


        } catch (IOException e) {
            // On a write failure no result is set and the screen stays open, so the user can try
            // again or cancel.
            Log.v("avatar saving: ", e.toString());
        }
    }

    public void cancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
