/*
 * Printer and ShareProvider as the receipt dialog reaches them: printing with Bluetooth on but no
 * paired printer ends in the French error through Done, and a receipt PDF handed to
 * ShareProvider.share reads back through the content URI given to the chooser.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Test
    public void printingWithNoPairedPrinterReportsError() throws Exception {
        // Bluetooth is on but nothing is paired, so print must stop at the missing printer and not
        // at a disabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The sale is 2 × 500 with 1000 paid, and its receipt is built at the width Printer
        // reports.
        Receipt r = new Receipt(App.get().db.getSale(Screens.sale(Screens.product("Savon", 500, 0, 10), 2, 1000, null)));
        // One-element arrays let the anonymous Done callback write results that the test reads
        // afterwards.
        final String[] err = {null};
        final boolean[] done = {false};
        Printer.print(RuntimeEnvironment.getApplication(), r.escPos(Printer.width()), new Printer.Done() {
            public void onDone(String error) { err[0] = error; done[0] = true; }
        });
        // Polls for at most 250 × 20 ms; idling the main looper on each pass lets a callback
        // posted to it run.
        for (int i = 0; i < 250 && !done[0]; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(done[0]);
        // The message only has to start with the no-paired-printer text, so extra detail after it
        // is allowed.
        assertTrue(err[0], err[0].startsWith("Aucune imprimante Bluetooth appairée"));
    }

    @Test
    public void sharedReceiptPdfOpensThroughContentUri() throws Exception {
        // Without this registration the content URI from share could not be resolved by the
        // content resolver.
        Robolectric.setupContentProvider(ShareProvider.class, "com.cyvovex.commerce.share");
        // PdfDocument has no backing under Robolectric, so the PDF is written the way Receipt.toPdf
        // names it, with placeholder bytes.
        File f = new File(ShareProvider.shareDir(RuntimeEnvironment.getApplication()), "Recu_1.pdf");
        Files.write(f.toPath(), "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
        ShareProvider.share(RuntimeEnvironment.getApplication(), f, "application/pdf", "Reçu");

        // share starts a chooser from the application context, and the send intent sits inside it
        // as EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The read-grant flag has to be on the send intent, or the receiving app could not open
        // the URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());

        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads in 4096-byte chunks until read returns no more bytes, then compares against the
        // file on disk.
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        in.close();
        assertArrayEquals(Files.readAllBytes(f.toPath()), bo.toByteArray());
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        // The provider's query answers DISPLAY_NAME with the file's own name, Recu_1.pdf.
        assertEquals(f.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        c.close();
    }
}
