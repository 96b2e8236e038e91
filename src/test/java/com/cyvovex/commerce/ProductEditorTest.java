/*
 * Product dialogs driven as the stock screen opens them: a product created through the form and
 * found by its barcode, a barcode of another product refused, and a loss lowering the stock and
 * showing in the history.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductEditorTest {

    /**
     * JUnit makes a new instance for each test, so each one gets a fresh owner activity on the
     * stock tab.
     */
    private final MainActivity a = Screens.open(true, "stock");
    private final Db db = App.get().db;
    /**
     * A one-element array, so the anonymous onSaved callback can hand back the saved product.
     */
    private final Models.Product[] saved = new Models.Product[1];

    /** Ouvre la fiche d'un nouveau produit ; champs : nom, code, catégorie, unité, vente, achat, stock, alerte. */
    private Dialog newProduct(String name, String code, String price) {
        // A null product opens the form for a new product, and onSaved receives the result.
        ProductEditor.edit(a, null, new ProductEditor.Saved() {
            public void onSaved(Models.Product p) { saved[0] = p; } });
        Dialog d = Screens.dialog();
        List<EditText> f = Screens.edits(Screens.of(d));
        f.get(0).setText(name);
        f.get(1).setText(code);
        // Field 4 is the selling price: "250" is stored as 25000, as the first test checks.
        f.get(4).setText(price);
        // Field 6 is the stock, set to 12 for every product made here.
        f.get(6).setText("12");
        return d;
    }

    @Test
    public void createdProductFoundByBarcode() {
        Dialog d = newProduct("Savon", "6001234567890", "250");
        Screens.ok(d);
        Models.Product p = db.findByBarcode("6001234567890");
        assertNotNull(p);
        assertEquals("Savon", p.name);
        assertEquals(25000, p.price);
        assertEquals(12, p.stock, 0);
        // The callback got the same product that the barcode search finds.
        assertEquals(p.id, saved[0].id);
        // A valid form closes its dialog, unlike the refused cases.
        assertTrue(!d.isShowing());
    }

    @Test
    public void barcodeOfAnotherProductRefused() {
        Models.Product other = new Models.Product();
        other.name = "Riz";
        other.barcode = "111";
        db.saveProduct(other);
        // Sucre reuses Riz's barcode "111", so the save has to be refused on the code field.
        Dialog d = newProduct("Sucre", "111", "100");
        Screens.ok(d);
        assertTrue(d.isShowing());
        assertNotNull(Screens.edits(Screens.of(d)).get(1).getError());
        // Only Riz is found, which shows Sucre was not saved.
        assertEquals(1, db.searchProducts(null, null, false, 10).size());
    }

    @Test
    public void lossLowersStockAndShowsInHistory() {
        Models.Product p = new Models.Product();
        p.name = "Huile";
        p.stock = 10;
        db.saveProduct(p);
        final boolean[] done = {false};
        // move takes a Runnable that runs once the stock change is saved; done records that it
        // ran.
        ProductEditor.move(a, p, new Runnable() { public void run() { done[0] = true; } });
        Dialog d = Screens.dialog();
        // Picks the loss type before the quantity, so the 3 is taken off the stock.
        Screens.click(Screens.of(d), "Perte");
        Screens.edits(Screens.of(d)).get(0).setText("3");
        Screens.ok(d);
        assertTrue(done[0]);
        // Stock goes from 10 to 10 − 3 = 7.
        assertEquals(7, db.getProduct(p.id).stock, 0);
        ProductEditor.history(a, p.id, "Historique");
        String h = Screens.text(Screens.of(Screens.dialog()));
        // The history shows the loss type, the signed quantity -3 and the stock left after it.
        assertTrue(h, h.contains("Perte") && h.contains("-3") && h.contains("Stock après : 7"));
    }
}
