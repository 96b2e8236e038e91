/*
 * MainActivity as the host starts it: the lock screen, the owner PIN (0000 before one is set) and
 * a wrong one, navigation to the stock screen, the owner PIN asked before an owner-only screen,
 * and the licence view as the only page once the trial is over.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String OWNER = "Entrer (propriétaire)";

    @Test
    public void ownerPinOpensDashboardFromLockScreen() {
        MainActivity a = start();
        assertNull(find(a.getWindow().getDecorView(), "Chiffre d'affaires"));
        edit(a.getWindow().getDecorView()).setText("0000");
        click(a, OWNER);
        assertTrue(App.get().owner);
        assertNotNull(find(a.getWindow().getDecorView(), "Chiffre d'affaires"));
    }

    @Test
    public void wrongPinIsRefused() {
        MainActivity a = start();
        edit(a.getWindow().getDecorView()).setText("1234");
        click(a, OWNER);
        assertFalse(App.get().loggedIn);
        assertEquals("Code PIN incorrect", String.valueOf(edit(a.getWindow().getDecorView()).getError()));
    }

    @Test
    public void navigateStockShowsProductsScreen() {
        App.get().login(false);
        MainActivity a = start();
        a.navigate("stock");
        assertNotNull(find(a.getWindow().getDecorView(), "0 produit(s)"));
        assertNull(find(a.getWindow().getDecorView(), "Chiffre d'affaires"));
    }

    @Test
    public void ownerOnlyScreenWaitsForTheOwnerPin() {
        App.get().login(false);
        MainActivity a = start();
        a.navigate("expenses");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText in = edit(d.getWindow().getDecorView());
        in.setText("1111");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(App.get().owner);
        assertNull(find(a.getWindow().getDecorView(), "Ajouter une dépense"));
        in.setText("0000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(App.get().owner);
        assertNotNull(find(a.getWindow().getDecorView(), "Ajouter une dépense"));
    }

    @Test
    public void trialOverShowsOnlyTheLicenceView() {
        App.get().db.setSetting("trial_start",
                String.valueOf(System.currentTimeMillis() - 16L * 24 * 3600 * 1000));
        App.get().login(true);
        MainActivity a = start();
        a.navigate("stock");
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, "Votre essai gratuit est terminé"));
        assertNull(find(root, "0 produit(s)"));
        assertNull(find(root, OWNER));
    }

    private static MainActivity start() {
        App.get().db.setSetting("setup_done", "1");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = edit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view around the text. */
    private static void click(MainActivity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
