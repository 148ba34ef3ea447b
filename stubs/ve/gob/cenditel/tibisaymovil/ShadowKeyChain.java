/*
 * Stand-in for the device's credential store and its chooser (android.security.KeyChain), which
 * Robolectric lacks. It serves the one credential a test installs from a PKCS#12 file, and
 * answers the chooser with it as the user's pick.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KeyChain.class)
public class ShadowKeyChain {

	private static String alias;
	private static PrivateKey key;
	private static X509Certificate[] chain;

	/** Installs the first key entry of the .p12 as the device's only credential. */
	public static void install(String p12, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			store.load(in, password.toCharArray());
		}
		alias = store.aliases().nextElement();
		key = (PrivateKey) store.getKey(alias, password.toCharArray());
		Certificate[] certs = store.getCertificateChain(alias);
		chain = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
	}

	@Implementation
	protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
			String[] keyTypes, Principal[] issuers, Uri uri, String alias) {
		response.alias(ShadowKeyChain.alias);
	}

	@Implementation
	protected static PrivateKey getPrivateKey(Context context, String alias) {
		return alias.equals(ShadowKeyChain.alias) ? key : null;
	}

	@Implementation
	protected static X509Certificate[] getCertificateChain(Context context, String alias) {
		return alias.equals(ShadowKeyChain.alias) ? chain : null;
	}
}
