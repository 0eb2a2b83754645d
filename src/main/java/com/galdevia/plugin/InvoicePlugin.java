/*
 * Renders each page of a PDF file into a list of base64 JPEG strings on a background thread. It
 * also passes the "json" extra of the launch intent and of later intents to a JavaScript callback.
 * That callback is registered by invoice_on and kept open, so each later intent delivers one more
 * result.
 */
package com.galdevia.plugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galdevia.plugin.util.ImageUtil2;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class InvoicePlugin extends CordovaPlugin {

	private CallbackContext callback;
	private static final String LOG_CLASS = "InvoicePlugin";
	/**
	 * Null until invoice_on; intents arriving before then are not sent and not kept.
	 */
	private CallbackContext onCallbackContext = null;

	@Override
	public void onNewIntent(Intent intent) {
		invoiceOn(intent);
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

		if (action.equals("pdf_to_image")) {

			// Rendering runs on Cordova's thread pool, not on the thread that called execute.
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					pdfToImage(args.optString(0), callbackContext);
				}
			});

			return true;
		}

		if (action.equals("invoice_on")) {
			this.onCallbackContext = callbackContext;
			// Delivers the extras of the intent that launched the activity right away.
			invoiceOn();
			return true;
		}

		return false;
	}

	/**
	 * Draws each page onto a white bitmap whose pixel size equals the page size, so transparent
	 * areas come out white in the JPEG. A page that fails conversion is logged and skipped, so the
	 * array can be shorter than the page count. Any other exception answers an error.
	 */
	private void pdfToImage(String filePath, CallbackContext callbackContext) {
		try {
			File file = new File(filePath);
			PdfRenderer pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));

			JSONArray pages = new JSONArray();
			int pagesCount = pdfRenderer.getPageCount();
			for (int i = 0; i < pagesCount; i++) {

				// PdfRenderer allows only one open page at a time, so each page is closed before
				// the next opens.
				PdfRenderer.Page page = pdfRenderer.openPage(i);

				Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bitmap, 0, 0, null);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

				page.close();

				try {
					pages.put(ImageUtil2.bitmapToBase64(bitmap, 580, null, null, Bitmap.CompressFormat.JPEG));
				}
				catch(Exception e) {
					Log.e(LOG_CLASS, "Bitmap to Base 64 in pdf to image error: " + e.getMessage());
				}
			}

			pdfRenderer.close();

			callbackContext.success(pages);
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	private void invoiceOn() {
		invoiceOn(cordova.getActivity().getIntent());
	}

	private void invoiceOn(Intent intent) {

		if (this.onCallbackContext != null && intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// "NONE" is sent when the intent has extras but no json string; an intent without
				// extras sends nothing.
				PluginResult dataResult = new PluginResult(PluginResult.Status.OK, bundle.getString("json", "NONE"));
				dataResult.setKeepCallback(true);
				this.onCallbackContext.sendPluginResult(dataResult);
			}
		}
	}

}
