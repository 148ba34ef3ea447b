package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;

public class CaptureImgHandwrittenSignatureActivity extends Activity {
}
