/*
 * Checks TibisayMovilActivity's function list: seven rows with fixed labels and icons, an options
 * menu holding action_settings, and where each row leads. row(...) builds a row view and clicks
 * it. Rows with sub-choices show an AlertDialog whose item pick(...) clicks. started() reads the
 * next intent Robolectric recorded, so it must follow each click in the same order.
 */
package ve.gob.cenditel.tibisaymovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets a freshly set-up menu.
	 */
	private final ActivityController<TibisayMovilActivity> controller = Robolectric.buildActivity(TibisayMovilActivity.class).setup();
	private final TibisayMovilActivity menu = controller.get();
	private final ListView list = (ListView) menu.findViewById(R.id.listViewFunctions);

	private View row(int position) {
		// A null convert view makes the adapter inflate a new row, which is clicked with position
		// used as both position and id.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	private String started() {
		// Consumes one recorded intent per call and returns null when nothing was started.
		Intent next = shadowOf(menu).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void showsTheSevenFunctionsWithTheirIcons() {
		// Parallel arrays: index i holds the label and the icon expected at row i.
		int[] labels = {R.string.firmar, R.string.verificar, R.string.cifrar, R.string.descifrar, R.string.compartir, R.string.certificados, R.string.preferencias};
		int[] icons = {R.drawable.ic_pluma, R.drawable.ic_verify, R.drawable.ic_secure, R.drawable.ic_not_secure, R.drawable.ic_share, R.drawable.ic_management, R.drawable.ic_preferences};
		assertEquals(7, list.getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(menu.getString(labels[i]), ((TextView) row.findViewById(R.id.textListMainMenu)).getText().toString());
			// The icon is matched by the resource id its drawable was created from.
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.imageListMainMenu)).getDrawable()).getCreatedFromResId());
		}
		RoboMenu options = new RoboMenu(menu);
		menu.onCreateOptionsMenu(options);
		assertNotNull(options.findItem(R.id.action_settings));
	}

	private String pick(int row, int option) {
		row(row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(option);
		return started();
	}

	@Test
	public void eachFunctionOpensItsScreen() {
		assertEquals(FileToSignHandwrittenSignatureActivity.class.getName(), pick(0, 0));
		assertEquals(FilesToPDFSignActivity.class.getName(), pick(0, 1));
		assertEquals(FilesToPKCS7SignActivity.class.getName(), pick(0, 2));
		row(1);
		assertEquals(FileToVerifySignatureActivity.class.getName(), started());
		row(2);
		assertEquals(FileToEncryptActivity.class.getName(), started());
		row(3);
		assertEquals(FileToDecryptActivity.class.getName(), started());
		// Dialog items 0 to 3 of row 4 must pass these folder names, in order, as the path extra
		// to FileToShareActivity.
		String[] folders = {"archivoFirmado", "bdocDescargado", "extraidoDeBdoc", "cifrado"};
		for (int i = 0; i < 4; i++) {
			row(4);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
			Intent share = shadowOf(menu).getNextStartedActivity();
			assertEquals(FileToShareActivity.class.getName(), share.getComponent().getClassName());
			assertEquals(folders[i], share.getStringExtra("path"));
		}
		// API 14 and later: only the recipients' certificates.
		row(5);
		// At the default SDK the certificates dialog has a single item. RepositoryTest runs at SDK
		// 13, where item 0 of the same dialog starts CertificateRepositoryActivity instead.
		assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(EncryptionCertificatesActivity.class.getName(), started());
		row(6);
		assertEquals(PreferencesActivity.class.getName(), started());
	}
}
