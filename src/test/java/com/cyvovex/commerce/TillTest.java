/*
 * The till as a cashier uses it: products tapped on the grid and counted on the quantity pad, the
 * checkout form, the receipt that follows, the credit rule for a walk-in customer, a product
 * scanned after the app was paused with a frame still waiting, and a sale cancelled from the sales
 * history.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TillTest {

    private final Db db = App.get().db;

    /** Taps the product on the grid, presses key on the quantity pad if given, then "Ajouter". */
    private static void add(MainActivity a, String name, String key) {
        Screens.tap(a, name);
        Dialog pad = Screens.dialog();
        if (key != null) Screens.click(Screens.of(pad), key);
        Screens.click(Screens.of(pad), "Ajouter");
    }

    private Dialog checkout(MainActivity a, String received) {
        Screens.click(Screens.page(a), "Encaisser");
        Dialog d = Screens.dialog();
        Screens.edits(Screens.of(d)).get(1).setText(received);
        Screens.ok(d);
        return d;
    }

    @Test
    public void cashSaleSavesLowersStocksAndShowsChange() {
        Models.Product coca = Screens.product("Coca", 40000, 0, 10);
        Models.Product pain = Screens.product("Pain", 25000, 0, 5);
        MainActivity a = Screens.open(false, "pos");
        add(a, "Coca", "2");
        add(a, "Pain", null);
        checkout(a, "2000");

        assertEquals(1, db.sales(0, Long.MAX_VALUE, null, 10).size());
        assertEquals(8, db.getProduct(coca.id).stock, 0);
        assertEquals(4, db.getProduct(pain.id).stock, 0);
        Dialog receipt = Screens.dialog();
        assertTrue(receipt.isShowing());
        assertNotNull(Screens.find(Screens.of(receipt), "Monnaie à rendre : " + Fmt.money(95000)));
        assertTrue(App.get().cart.isEmpty());
    }

    @Test
    public void partPaymentNeedsANamedCustomerAndRecordsTheDebt() {
        Screens.product("Coca", 40000, 0, 10);
        Models.Customer awa = new Models.Customer();
        awa.name = "Awa";
        db.saveCustomer(awa);
        MainActivity a = Screens.open(false, "pos");
        add(a, "Coca", null);
        Dialog d = checkout(a, "100");
        assertTrue(d.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vente à crédit"));
        assertEquals(0, db.sales(0, Long.MAX_VALUE, null, 10).size());

        Screens.click(Screens.of(d), "Client divers");
        Screens.click(Screens.of(Screens.dialog()), "Awa");
        Screens.ok(d);
        assertFalse(d.isShowing());
        assertEquals(30000, db.getCustomer(awa.id).balance);
        assertNotNull(Screens.find(Screens.of(Screens.dialog()), "Crédit enregistré : " + Fmt.money(30000) + " (Awa)"));
    }

    @Test
    public void scanAfterPauseWithAFrameWaitingStillFindsTheProduct() throws Exception {
        // Saving gives the product its own internal EAN-13.
        Models.Product lait = Screens.product("Lait", 60000, 0, 10);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(App.get()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> host = Screens.start(false, "pos");
        MainActivity a = host.get();
        Screens.click(Screens.page(a), "Scanner");
        ScannerView scanner = a.scanner();
        // Robolectric's surface holder reports no surface, so the test does as the system does.
        scanner.surfaceCreated(null);

        // A 640x480 preview frame, white, with the product's EAN-13 in its middle.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        BitMatrix bars = new MultiFormatWriter().encode(lait.barcode, BarcodeFormat.EAN_13, 380, 120);
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++)
                if (bars.get(x, y)) frame[(180 + y) * 640 + 130 + x] = 0;

        // The decode thread is held busy, so the first frame waits in its queue while the app
        // pauses.
        final CountDownLatch held = new CountDownLatch(1);
        for (Looper l : ShadowLooper.getAllLoopers())
            if ("decode".equals(l.getThread().getName())) new Handler(l).post(new Runnable() {
                public void run() { try { held.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { } }
            });
        scanner.onPreviewFrame(frame.clone(), null);
        host.pause();
        held.countDown();
        host.resume();
        scanner.onPreviewFrame(frame.clone(), null);

        Dialog pad = null;
        for (int i = 0; i < 100 && pad == null; i++) {
            Thread.sleep(100);
            Dialog d = Screens.dialog();
            if (d != null && Screens.find(Screens.of(d), "Ajouter") != null) pad = d;
        }
        assertNotNull(pad);
        Screens.click(Screens.of(pad), "Ajouter");
        assertEquals(lait.id, App.get().cart.get(0).productId);
    }

    @Test
    public void cancelledSaleGoesBackToStock() {
        Models.Product p = Screens.product("Savon", 50000, 0, 10);
        long id = Screens.sale(p, 3, 150000, null);
        MainActivity a = Screens.open(true, "sales");
        Screens.click(Screens.page(a), "Vente N° " + id);
        shadowOf((AlertDialog) Screens.dialog()).clickOnItem(1);
        Screens.ok(Screens.dialog());

        assertEquals("ANNULEE", db.getSale(id).status);
        assertEquals(10, db.getProduct(p.id).stock, 0);
        assertTrue(Screens.text(Screens.page(a)).contains("ANNULÉE"));
    }
}
