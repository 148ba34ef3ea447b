package ve.gob.cenditel.tibisaymovil;

import android.os.Build;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tests that stand for a device below API 14, where the app's own .keystore holds the signing
 * certificates; each gets the test certificate authority.
 */
abstract class OldDeviceTest {

	private int sdk;
	Pki pki;

	@Before
	public void standForAnOldDevice() throws Exception {
		sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
		KeyChainStrategy.theInstance = null;
		Screens.pauseBackground();
		pki = new Pki(new File(Environment.getExternalStorageDirectory(), "pki"));
	}

	@After
	public void restoreTheDevice() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}
}
