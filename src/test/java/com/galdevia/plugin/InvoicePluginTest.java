/*
 * Tests InvoicePlugin's two paths: pdf_to_image, checked on a two-page PDF built here with PDFBox,
 * and invoice_on, which sends the launch intent's json extra and then a message for each new
 * intent on one kept callback. The pages are filled with different colours, so the order of the
 * returned images can be read from their pixels.
 */
package com.galdevia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.galdevia.invoice.AppHost;

import java.io.File;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvoicePluginTest {

    @Test
    public void pdfToImageGivesOneJpegPerPageInOrder() throws Exception {
        File pdf = File.createTempFile("invoice", ".pdf");
        try (PDDocument document = new PDDocument()) {
            for (java.awt.Color color : new java.awt.Color[] {java.awt.Color.RED, java.awt.Color.BLUE}) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(color);
                    // The whole media box is filled, so the centre pixel of each rendered page
                    // shows that page's colour.
                    content.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                    content.fill();
                }
            }
            document.save(pdf);
        }
        AppHost host = new AppHost();
        // JSONArray builds the argument so the path arrives as one escaped JSON string.
        List<String> messages = host.exec("InvoicePlugin", "pdf_to_image", new JSONArray().put(pdf.getPath()).toString());
        assertTrue(messages.get(0).startsWith("S01 "));
        JSONArray pages = new JSONArray(AppHost.payload(messages.get(0)));
        assertEquals(2, pages.length());
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            byte[] jpeg = Base64.decode(pages.getString(i), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // Each page renders 580 pixels wide; the height is not checked, so the centre row is
            // taken from the image itself.
            assertEquals(580, image.getWidth());
            int pixel = image.getPixel(290, image.getHeight() / 2);
            // A margin of 40 per channel allows for JPEG shifting the colours; green is not
            // compared.
            assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(colors[i])) < 40 && Math.abs(Color.blue(pixel) - Color.blue(colors[i])) < 40);
        }
    }

    @Test
    public void pdfToImageAnswersAnErrorForAMissingFile() {
        AppHost host = new AppHost();
        // A missing file answers error status 9 instead of throwing out of the call.
        assertTrue(host.exec("InvoicePlugin", "pdf_to_image", "[\"/no/such/file.pdf\"]").get(0).startsWith("F09 "));
    }

    @Test
    public void invoiceOnSendsTheLaunchJsonThenEachNewIntent() throws Exception {
        AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN).putExtra("json", "{\"id\":7}"));
        // S11 means success with the callback kept, so later intents answer on InvoicePlugin1.
        assertEquals(List.of("S11 InvoicePlugin1 s{\"id\":7}"), host.exec("InvoicePlugin", "invoice_on", "[]"));

        host.controller.newIntent(new Intent().putExtra("other", 1));
        // A new intent without a json extra still sends a message, the string NONE.
        assertEquals(List.of("S11 InvoicePlugin1 sNONE"), host.settle());
        host.controller.newIntent(new Intent().putExtra("json", "{\"id\":8}"));
        assertEquals(List.of("S11 InvoicePlugin1 s{\"id\":8}"), host.settle());
    }
}
