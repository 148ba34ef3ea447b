package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;

public class BDOCVerifyResultActivity extends Activity {
}
