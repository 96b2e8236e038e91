/*
 * Test helper: starts MainActivity logged in and finds, reads, fills and clicks views by what a
 * user sees on the page or in the latest dialog.
 */
package com.cyvovex.commerce;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

final class Screens {
    private Screens() {}

    /** The app as a user finds it after setup and the PIN, opened on the given tab. */
    static MainActivity open(boolean owner, String key) { return start(owner, key).get(); }

    /** The same, held as the host holds it, to pause and resume. */
    static ActivityController<MainActivity> start(boolean owner, String key) {
        App.get().db.setSetting("setup_done", "1");
        App.get().login(owner);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().navigate(key);
        return c;
    }

    /** Opens the top bar's menu and picks the item that starts with the given text. */
    static void menu(MainActivity a, String item) {
        for (View v : views(page(a), new ArrayList<View>()))
            if ("Menu".contentEquals(String.valueOf(v.getContentDescription()))) v.performClick();
        AlertDialog d = (AlertDialog) dialog();
        for (int i = 0; i < d.getListView().getCount(); i++)
            if (String.valueOf(d.getListView().getItemAtPosition(i)).startsWith(item)) shadowOf(d).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the named product in the page's grid or list. */
    static void tap(MainActivity a, String product) {
        for (View v : views(page(a), new ArrayList<View>())) {
            if (!(v instanceof AdapterView)) continue;
            AdapterView<?> g = (AdapterView<?>) v;
            for (int i = 0; i < g.getCount(); i++)
                if (product.equals(((Models.Product) g.getItemAtPosition(i)).name)) g.performItemClick(null, i, 0);
        }
    }

    static View page(MainActivity a) { return a.getWindow().getDecorView(); }

    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static View of(Dialog d) { return d.getWindow().getDecorView(); }

    static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The first text view whose text starts with the given text, or null. */
    static TextView find(View root, String text) {
        for (View v : views(root, new ArrayList<View>()))
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return (TextView) v;
        return null;
    }

    /** Clicks the nearest clickable view around the text. */
    static void click(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<EditText> edits(View root) {
        List<EditText> out = new ArrayList<>();
        for (View v : views(root, new ArrayList<View>())) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    /** Every text shown under root, joined with '|'. */
    static String text(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root, new ArrayList<View>())) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        return sb.toString();
    }

    static void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Models.Product product(String name, long price, long cost, double stock) {
        Models.Product p = new Models.Product();
        p.name = name; p.price = price; p.cost = cost; p.stock = stock;
        App.get().db.saveProduct(p);
        return p;
    }

    /** Saves a sale of one product as the checkout does and returns its id. */
    static long sale(Models.Product p, double qty, long paid, Long customerId) {
        App.get().addToCart(p, qty);
        long id = App.get().db.saveSale(new ArrayList<>(App.get().cart), 0, paid, paid, customerId, "Vendeur");
        App.get().cart.clear();
        return id;
    }
}
