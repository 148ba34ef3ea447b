/*
 * Opens the picker limited to .png and .jpg, reads the chosen image fully into memory, and hands
 * the bytes with the FILE_TO_SIGN path to CaptureImgHandwrittenSignatureActivity.signPdf.
 * Cancelling the pick ends the activity.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * El usuario escoge una imagen .png o .jpg de su firma y se pone sobre el PDF del extra
 * FILE_TO_SIGN.
 */
public class SelectImgHandwrittenSignatureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent pick = new Intent(this, PKCS12FilePickerActivity.class);
		pick.putExtra(PKCS12FilePickerActivity.EXTENSIONS, new String[] {".png", ".jpg"});
		startActivityForResult(pick, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		File image = new File(data.getData().getPath());
		// The buffer is sized from the file length cast to int. The loop repeats because a single
		// read may return fewer bytes than requested.
		byte[] bytes = new byte[(int) image.length()];
		try (FileInputStream in = new FileInputStream(image)) {
			int read = 0;
			while (read < bytes.length)
				read += in.read(bytes, read, bytes.length - read);
		} catch (IOException e) {
			// On a read failure signPdf is still called, with null bytes.
			bytes = null;
		}
		CaptureImgHandwrittenSignatureActivity.signPdf(this, getIntent().getStringExtra("FILE_TO_SIGN"), bytes);
	}
}
