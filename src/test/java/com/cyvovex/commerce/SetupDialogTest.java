/*
 * First-run shop setup as MainActivity opens it: the shop and currency stored with setup_done,
 * the decimals following the currency, and an empty shop name keeping the form open.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupDialogTest {

    /** Ouvre MainActivity au premier lancement et renvoie le formulaire et ses champs. */
    private AlertDialog firstRun(List<EditText> fields) {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        fields.addAll(Screens.edits(Screens.of(d)));
        return d;
    }

    @Test
    public void firstRunStoresShopAndCurrency() {
        assertEquals(0, Fmt.decimals);
        List<EditText> f = new ArrayList<>();
        AlertDialog d = firstRun(f);
        f.get(0).setText("Boutique Awa");
        f.get(1).setText("Marché central");
        f.get(3).setText("EUR");
        Screens.ok(d);
        Db db = App.get().db;
        assertEquals("Boutique Awa", App.get().shopName());
        assertEquals("Marché central", db.getSetting("shop_address", ""));
        assertEquals("EUR", Fmt.currency);
        assertEquals(2, Fmt.decimals);
        assertTrue(App.get().isSetupDone());
        assertTrue(!d.isShowing());
    }

    @Test
    public void emptyShopNameRefused() {
        List<EditText> f = new ArrayList<>();
        AlertDialog d = firstRun(f);
        f.get(0).setText("  ");
        Screens.ok(d);
        assertTrue(d.isShowing());
        assertNotNull(f.get(0).getError());
        assertTrue(!App.get().isSetupDone());
    }
}
