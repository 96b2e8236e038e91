/*
 * Product dialogs driven as the stock screen opens them: a product created through the form and
 * found by its barcode, a barcode of another product refused, and a loss lowering the stock and
 * showing in the history.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductEditorTest {

    private MainActivity a;
    private Db db;
    private final Models.Product[] saved = new Models.Product[1];

    @Before
    public void setUp() {
        db = App.get().db;
        db.setSetting("setup_done", "1");
        App.get().login(true);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<EditText> edits(AlertDialog d) {
        List<View> all = new ArrayList<>();
        views(d.getWindow().getDecorView(), all);
        List<EditText> out = new ArrayList<>();
        for (View v : all) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    private static String text(AlertDialog d) {
        List<View> all = new ArrayList<>();
        views(d.getWindow().getDecorView(), all);
        StringBuilder sb = new StringBuilder();
        for (View v : all) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        return sb.toString();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ouvre la fiche d'un nouveau produit ; champs : nom, code, catégorie, unité, vente, achat, stock, alerte. */
    private AlertDialog newProduct(String name, String code, String price) {
        ProductEditor.edit(a, null, new ProductEditor.Saved() {
            public void onSaved(Models.Product p) { saved[0] = p; } });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> f = edits(d);
        f.get(0).setText(name);
        f.get(1).setText(code);
        f.get(4).setText(price);
        f.get(6).setText("12");
        return d;
    }

    @Test
    public void createdProductFoundByBarcode() {
        AlertDialog d = newProduct("Savon", "6001234567890", "250");
        ok(d);
        Models.Product p = db.findByBarcode("6001234567890");
        assertNotNull(p);
        assertEquals("Savon", p.name);
        assertEquals(25000, p.price);
        assertEquals(12, p.stock, 0);
        assertEquals(p.id, saved[0].id);
        assertTrue(!d.isShowing());
    }

    @Test
    public void barcodeOfAnotherProductRefused() {
        Models.Product other = new Models.Product();
        other.name = "Riz";
        other.barcode = "111";
        db.saveProduct(other);
        AlertDialog d = newProduct("Sucre", "111", "100");
        ok(d);
        assertTrue(d.isShowing());
        assertNotNull(edits(d).get(1).getError());
        assertEquals(1, db.searchProducts(null, null, false, 10).size());
    }

    @Test
    public void lossLowersStockAndShowsInHistory() {
        Models.Product p = new Models.Product();
        p.name = "Huile";
        p.stock = 10;
        db.saveProduct(p);
        final boolean[] done = {false};
        ProductEditor.move(a, p, new Runnable() { public void run() { done[0] = true; } });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> all = new ArrayList<>();
        views(d.getWindow().getDecorView(), all);
        for (View v : all) if (v instanceof TextView && "Perte".contentEquals(((TextView) v).getText())) v.performClick();
        edits(d).get(0).setText("3");
        ok(d);
        assertTrue(done[0]);
        assertEquals(7, db.getProduct(p.id).stock, 0);
        ProductEditor.history(a, p.id, "Historique");
        String h = text((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(h, h.contains("Perte") && h.contains("-3") && h.contains("Stock après : 7"));
    }
}
