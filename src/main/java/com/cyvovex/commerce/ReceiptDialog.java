/*
 * Loads one stored sale and shows it in a modal dialog. The dialog has a change banner and a
 * credit banner when they apply, a monospace text receipt that scrolls, and three action buttons.
 * One Receipt built from the sale feeds the text view and every action. PDF and PNG exports are
 * handed to ShareProvider, and printing waits for the activity's Bluetooth step before sending
 * ESC/POS bytes to Printer.
 */
package com.cyvovex.commerce;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

public final class ReceiptDialog {
    private ReceiptDialog() {}

    public static void show(final MainActivity a, long saleId) {
        Models.Sale s = App.get().db.getSale(saleId);
        // If the id no longer matches a stored sale, nothing is shown.
        if (s == null) return;
        final Receipt r = new Receipt(s);

        LinearLayout root = Ui.vbox(a); root.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 16), Ui.dp(a, 4));
        // Change to hand back to the customer
        if (s.change > 0) {
            TextView ch = Ui.text(a, "Monnaie à rendre : " + Fmt.money(s.change), 18, 0xFF15803D, true);
            ch.setBackground(Ui.bg(0xFFE7F6EC, Ui.dp(a, 10), 0, 0)); ch.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
            root.addView(ch, Ui.margins(Ui.lpMW(), a, 0, 0, 0, 10));
        }
        // The credit banner appears only when something is still owed, and the customer name is
        // added only when it is non-null.
        if (s.due() > 0) {
            TextView due = Ui.text(a, "Crédit enregistré : " + Fmt.money(s.due()) + (s.customerName != null ? " (" + s.customerName + ")" : ""), 16, 0xFFB91C1C, true);
            due.setBackground(Ui.bg(0xFFFDECEC, Ui.dp(a, 10), 0, 0)); due.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
            root.addView(due, Ui.margins(Ui.lpMW(), a, 0, 0, 0, 10));
        }

        StringBuilder sb = new StringBuilder();
        // Each receipt line is 32 characters wide and ends with a newline, and the monospace
        // typeface keeps the columns aligned.
        for (String ln : r.plain(32)) sb.append(ln).append('\n');
        TextView body = Ui.text(a, sb.toString(), 12, 0xFF111827, false);
        body.setTypeface(Typeface.MONOSPACE);
        body.setBackground(Ui.bg(0xFFFFFFFF, Ui.dp(a, 6), 0xFFE3E6EB, Ui.dp(a, 1)));
        body.setPadding(Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10));
        ScrollView sc = new ScrollView(a); sc.addView(body);
        // Height 0 with weight 1 gives the scroll area the space left after the banners and the
        // action row, so a long receipt scrolls while the buttons stay visible.
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout actions = Ui.hbox(a);
        actions.setPadding(0, Ui.dp(a, 12), 0, 0);
        actions.addView(Ui.button(a, "Imprimer", "print", 0, new View.OnClickListener() {
            // The three buttons each get width 0 and weight 1, so they share the row equally with
            // 8dp gaps between them.
            public void onClick(View v) { print(a, r); } }), new LinearLayout.LayoutParams(0, Ui.dp(a, 48), 1));
        actions.addView(Ui.space(a, 8, 1));
        actions.addView(Ui.button(a, "PDF", "file", 1, new View.OnClickListener() {
            public void onClick(View v) {
                // An export failure is caught here and shown in a long toast with the exception
                // message, so it never leaves the click handler.
                try { File f = r.toPdf(a); ShareProvider.share(a, f, "application/pdf", "Reçu N° " + s.id); }
                catch (Exception e) { Ui.toastLong(a, "Erreur PDF : " + e.getMessage()); }
            } }), new LinearLayout.LayoutParams(0, Ui.dp(a, 48), 1));
        actions.addView(Ui.space(a, 8, 1));
        actions.addView(Ui.button(a, "Image", "image", 1, new View.OnClickListener() {
            public void onClick(View v) {
                try { File f = r.toPng(a); ShareProvider.share(a, f, "image/png", "Reçu N° " + s.id); }
                catch (Exception e) { Ui.toastLong(a, "Erreur image : " + e.getMessage()); }
            } }), new LinearLayout.LayoutParams(0, Ui.dp(a, 48), 1));
        root.addView(actions, Ui.lpMW());

        // The positive button has no listener, so it only closes the dialog.
        final AlertDialog d = new AlertDialog.Builder(a)
            .setTitle("Vente N° " + s.id + " — " + Fmt.money(s.total))
            .setView(root).setPositiveButton("Nouvelle vente", null).create();
        d.show();
        // The window is 85% of the screen height, and its width is 95% of the screen width capped
        // at 520dp. On a 1080-pixel-wide screen the width is min(1026, dp(520)).
        int h = (int) (a.getResources().getDisplayMetrics().heightPixels * 0.85f);
        d.getWindow().setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels * 95 / 100, Ui.dp(a, 520)), h);
    }

    /**
     * The receipt is rendered for the current Printer.width() only after withBluetooth runs the
     * callback. A null error in onDone means success, and any other value is shown in an info
     * dialog.
     */
    public static void print(final MainActivity a, final Receipt r) {
        a.withBluetooth(new Runnable() { public void run() {
            if (!Printer.bluetoothAvailable()) { Ui.toastLong(a, "Bluetooth indisponible sur cet appareil."); return; }
            Ui.toast(a, "Impression en cours…");
            Printer.print(a, r.escPos(Printer.width()), new Printer.Done() {
                public void onDone(String err) { if (err == null) Ui.toast(a, "Reçu imprimé"); else Ui.info(a, "Impression", err); }
            });
        }});
    }
}
