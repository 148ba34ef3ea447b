/*
 * Lets the user draw a signature with a finger on SignatureView. Accepting renders the view to a
 * bitmap, encodes it as PNG and hands it to signPdf, which asks for a page and stamps the image
 * near that page's right edge. The new PDF is written to the output directory, after which the
 * main menu is brought back. signPdf is static and works only from its arguments and the
 * SIGNATURE_ON_TOP preference.
 */
package ve.gob.cenditel.tibisaymovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

/**
 * El usuario dibuja su firma con el dedo; aceptar la pone como imagen PNG sobre el PDF del extra
 * FILE_TO_SIGN.
 */
public class CaptureImgHandwrittenSignatureActivity extends Activity implements View.OnClickListener {

	/** Ancho y alto, en puntos, de la firma sobre la pagina. */
	private static final float SIGNATURE_WIDTH = 150, SIGNATURE_HEIGHT = 75, MARGIN = 36;

	/**
	 * The only drawing surface; the clear button resets its path directly.
	 */
	private SignatureView canvas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_img_handwritten_signature);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		canvas = new SignatureView(this);
		((ViewGroup) findViewById(R.id.page_container)).addView(canvas, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		findViewById(R.id.button_clear_zone).setOnClickListener(this);
		findViewById(R.id.button_accept_zone).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clear empties the path and redraws; the only other registered button is accept, which
		// falls through to build the image.
		if (v.getId() == R.id.button_clear_zone) {
			canvas.path.reset();
			canvas.invalidate();
			return;
		}
		// The bitmap matches the view's size in pixels, and View.draw paints the current path into
		// it.
		Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(bitmap));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		signPdf(this, getIntent().getStringExtra("FILE_TO_SIGN"), png.toByteArray());
	}

	/**
	 * Pide la pagina y pone la imagen en ella (abajo, o arriba si asi lo dicen las preferencias).
	 * El PDF nuevo va con el nombre del original al directorio de salida; luego vuelve al menu.
	 */
	static void signPdf(final Activity activity, final String pdf, final byte[] image) {
		try {
			// The reader is opened before the dialog and kept by the listener; page items are
			// "1".."n", so which + 1 gives iText's one-based page number.
			final PdfReader reader = new PdfReader(pdf);
			String[] pages = new String[reader.getNumberOfPages()];
			for (int i = 0; i < pages.length; i++)
				pages[i] = String.valueOf(i + 1);
			new AlertDialog.Builder(activity).setTitle(R.string.num_pagina_firmar).setItems(pages, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						boolean top = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PreferencesActivity.SIGNATURE_ON_TOP, false);
						String outDir = FsUtils.createOutputDirectory(activity);
						// The output keeps the source file's name, e.g. /x/contract.pdf becomes
						// contract.pdf inside the output directory.
						File target = new File(outDir, new File(pdf).getName());
						FileOutputStream out = new FileOutputStream(target);
						// The stamper writes to out, and stamper.close() finishes the PDF before
						// the stream is closed.
						PdfStamper stamper = new PdfStamper(reader, out);
						Rectangle size = reader.getPageSize(which + 1);
						Image signature = Image.getInstance(image);
						// Scales within a 150 x 75 point box while keeping the aspect ratio, e.g.
						// a 1080x540 px bitmap becomes 150x75 and a 1080x1080 one becomes 75x75.
						signature.scaleToFit(SIGNATURE_WIDTH, SIGNATURE_HEIGHT);
						// x = right - 36 - 150, i.e. 426 on a 612-point-wide page. Bottom
						// placement puts y at 36; top placement on a 792-point page with a
						// 75-point image gives 792 - 36 - 75 = 681, so the image's top edge sits
						// 36 points below the page top.
						signature.setAbsolutePosition(size.getRight() - MARGIN - SIGNATURE_WIDTH,
								top ? size.getTop() - MARGIN - signature.getScaledHeight() : size.getBottom() + MARGIN);
						stamper.getOverContent(which + 1).addImage(signature);
						stamper.close();
						out.close();
						Toast.makeText(activity, activity.getString(R.string.firma_guardada) + " " + target.getAbsolutePath(), Toast.LENGTH_LONG).show();
						// CLEAR_TOP returns to the existing main activity and removes the screens
						// above it; finish also closes this one.
						activity.startActivity(new Intent(activity, TibisayMovilActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						activity.finish();
					} catch (Exception e) {
						Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show();
					}
				}
			}).show();
		} catch (Exception e) {
			// A PDF that cannot be opened shows the read error and no page dialog.
			Toast.makeText(activity, R.string.error_lectura, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * El lienzo: cada trazo del dedo se suma al camino dibujado.
	 */
	private static class SignatureView extends View {
		/**
		 * Holds every stroke drawn since the last reset.
		 */
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignatureView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// ACTION_DOWN starts a new sub-path at the touch point, and every other action extends
			// the line to it, so separate strokes stay unconnected.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				path.moveTo(event.getX(), event.getY());
			else
				path.lineTo(event.getX(), event.getY());
			invalidate();
			// Consuming the event is required to keep receiving the move events that follow the
			// down event.
			return true;
		}
	}
}
