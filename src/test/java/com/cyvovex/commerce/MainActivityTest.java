/*
 * MainActivity as the host starts it: the lock screen, the owner PIN (0000 before one is set) and
 * a wrong one, the seller's PIN set from the menu, navigation to the stock screen, the owner PIN
 * asked before an owner-only screen, and the licence view as the only page once the trial is over.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The text of the lock screen's button that enters as owner.
     */
    private static final String OWNER = "Entrer (propriétaire)";

    @Test
    public void ownerPinOpensDashboardFromLockScreen() {
        MainActivity a = start();
        // Before any PIN is entered, the dashboard's turnover title is not on the page.
        assertNull(Screens.find(Screens.page(a), "Chiffre d'affaires"));
        pin(a).setText("0000");
        Screens.click(Screens.page(a), OWNER);
        // The default owner PIN 0000 sets the owner flag and shows the dashboard.
        assertTrue(App.get().owner);
        assertNotNull(Screens.find(Screens.page(a), "Chiffre d'affaires"));
    }

    @Test
    public void wrongPinIsRefused() {
        MainActivity a = start();
        pin(a).setText("1234");
        Screens.click(Screens.page(a), OWNER);
        // A wrong PIN leaves the app logged out and puts the error on the PIN field.
        assertFalse(App.get().loggedIn);
        assertEquals("Code PIN incorrect", String.valueOf(pin(a).getError()));
    }

    @Test
    public void sellerPinFromMenuGuardsSellerEntry() {
        MainActivity a = Screens.open(true, "dashboard");
        Screens.menu(a, "Vendeur");
        Dialog d = Screens.dialog();
        List<EditText> f = Screens.edits(Screens.of(d));
        // The seller dialog's first field holds the name and the second the PIN; the entry button
        // then reads "Entrer comme Moussa".
        f.get(0).setText("Moussa");
        f.get(1).setText("4321");
        Screens.ok(d);
        // The stored value must not be App.hash of "vendeur" and the PIN, so that plain hash can't
        // be looked up from the setting.
        assertNotEquals(App.hash("vendeur:4321"), App.get().db.getSetting("seller_pin_hash", ""));
        Screens.menu(a, "Verrouiller");
        // The owner's PIN typed into the seller entry is refused with its own message.
        pin(a).setText("0000");
        Screens.click(Screens.page(a), "Entrer comme Moussa");
        assertFalse(App.get().loggedIn);
        assertEquals("Code PIN vendeur incorrect", String.valueOf(pin(a).getError()));
        pin(a).setText("4321");
        Screens.click(Screens.page(a), "Entrer comme Moussa");
        // The seller's own PIN logs in, but without the owner flag.
        assertTrue(App.get().loggedIn);
        assertFalse(App.get().owner);
    }

    @Test
    public void navigateStockShowsProductsScreen() {
        // As a seller with an empty database, the stock screen shows "0 produit(s)" and not the
        // dashboard.
        MainActivity a = Screens.open(false, "stock");
        assertNotNull(Screens.find(Screens.page(a), "0 produit(s)"));
        assertNull(Screens.find(Screens.page(a), "Chiffre d'affaires"));
    }

    @Test
    public void ownerOnlyScreenWaitsForTheOwnerPin() {
        // A seller opening the owner-only expenses tab gets a PIN dialog instead of the page.
        MainActivity a = Screens.open(false, "expenses");
        Dialog d = Screens.dialog();
        EditText in = Screens.edits(Screens.of(d)).get(0);
        in.setText("1111");
        Screens.ok(d);
        // After the wrong PIN "1111" the same field is used again, so the dialog stays open.
        assertFalse(App.get().owner);
        assertNull(Screens.find(Screens.page(a), "Ajouter une dépense"));
        in.setText("0000");
        Screens.ok(d);
        assertTrue(App.get().owner);
        assertNotNull(Screens.find(Screens.page(a), "Ajouter une dépense"));
    }

    @Test
    public void trialOverShowsOnlyTheLicenceView() {
        // A trial that started sixteen days ago has to count as ended.
        App.get().db.setSetting("trial_start",
                String.valueOf(System.currentTimeMillis() - 16L * 24 * 3600 * 1000));
        MainActivity a = Screens.open(true, "stock");
        View root = Screens.page(a);
        assertNotNull(Screens.find(root, "Votre essai gratuit est terminé"));
        // Neither the stock screen nor the lock screen's owner button may show behind the licence
        // view.
        assertNull(Screens.find(root, "0 produit(s)"));
        assertNull(Screens.find(root, OWNER));
    }

    /**
     * Marks setup as done but logs nobody in, so the activity opens on the lock screen.
     */
    private static MainActivity start() {
        App.get().db.setSetting("setup_done", "1");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * On the lock screen, the PIN field is the first EditText on the page.
     */
    private static EditText pin(MainActivity a) {
        return Screens.edits(Screens.page(a)).get(0);
    }
}
