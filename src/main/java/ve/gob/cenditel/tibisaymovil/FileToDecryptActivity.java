package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;

public class FileToDecryptActivity extends Activity {
}
