/*
 * Loads up to 2000 sales for the range held in the period field and shows one row per sale. A
 * header sums the amount and the count of sales whose status is OK. Tapping a row opens the
 * receipt, or offers cancellation when the sale is OK. A period change or a finished cancellation
 * calls a.refresh().
 */
package com.cyvovex.commerce;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/** Sales overview for a period with per-sale actions: view the receipt and,
 *  for validated sales, cancel the sale (owner only, restocks items). */
public class SalesScreen extends Screen {
    private final Period period = new Period(Period.TODAY);

    public SalesScreen(MainActivity a) { super(a); }
    public String title() { return "Ventes"; }
    public String icon() { return "receipt"; }

    public View build() {
        LinearLayout root = Ui.vbox(a);
        root.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), 0);

        root.addView(period.bar(a, new Runnable() { public void run() { a.refresh(); } }), Ui.lpMW());

        // A null filter is passed, and the list is capped at 2000 rows. Only the loaded rows are
        // counted in the summary.
        List<Models.Sale> sales = db.sales(period.from, period.to, null, 2000);
        long total = 0; int valid = 0;
        // Only OK sales count. For sales of 1000, 2000 and 500 where the 500 is ANNULEE, the total
        // is 3000 and there are 2 validated sales.
        for (Models.Sale s : sales) if ("OK".equals(s.status)) { total += s.total; valid++; }

        LinearLayout summary = Ui.hbox(a);
        summary.setPadding(Ui.dp(a, 2), Ui.dp(a, 10), Ui.dp(a, 2), Ui.dp(a, 8));
        summary.addView(Ui.text(a, period.label() + "\n" + valid + " vente(s) validée(s)", 13, 0xFF6B7280, false),
            Ui.lpW(1));
        summary.addView(Ui.text(a, Fmt.money(total), 20, 0xFF0B5CAD, true));
        root.addView(summary, Ui.lpMW());

        ScrollView sc = new ScrollView(a);
        LinearLayout col = Ui.vbox(a);
        col.setBackground(Ui.bg(0xFFFFFFFF, Ui.dp(a, 12), 0xFFE3E6EB, Ui.dp(a, 1)));
        // With no sales, the placeholder is the only child because the loop adds nothing.
        if (sales.isEmpty()) col.addView(Ui.empty(a, "receipt", "Aucune vente sur cette période."));
        for (final Models.Sale s : sales) {
            boolean cancelled = "ANNULEE".equals(s.status);
            // The seller is skipped when null or empty and the customer when null. The credit line
            // is added only for sales that still owe money and are not cancelled.
            String sub = Fmt.dateTime(s.created) + " · " + Fmt.paymentLabel(s.payment)
                + (s.seller != null && s.seller.length() > 0 ? " · " + s.seller : "")
                + (s.customerName != null ? " · " + s.customerName : "")
                + (cancelled ? " · ANNULÉE" : "")
                + (s.due() > 0 && !cancelled ? "\nCrédit : " + Fmt.money(s.due()) : "");
            // Grey for a cancelled sale takes precedence over red for credit, and green is the
            // fallback. The amount is grey only when the sale is cancelled.
            LinearLayout row = Ui.row(a, "receipt", cancelled ? 0xFF6B7280 : s.due() > 0 ? 0xFFB91C1C : 0xFF15803D,
                "Vente N° " + s.id, sub, Fmt.money(s.total), cancelled ? 0xFF6B7280 : 0xFF111827);
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { actions(s); } });
            col.addView(row, Ui.lpMW());
            col.addView(Ui.divider(a));
        }
        sc.addView(col);
        // -1 is MATCH_PARENT, and height 0 with weight 1 fills the rest of the screen above a 12dp
        // bottom margin.
        root.addView(sc, Ui.margins(new LinearLayout.LayoutParams(-1, 0, 1), a, 0, 0, 0, 12));
        return root;
    }

    /** Receipt actions for a sale (detail, and cancellation for validated sales). */
    private void actions(final Models.Sale s) {
        // Sales that are not OK, such as cancelled ones, open the receipt directly with no cancel
        // option.
        if (!"OK".equals(s.status)) { ReceiptDialog.show(a, s.id); return; }
        Ui.choose(a, "Vente N° " + s.id,
            new String[]{"Voir / imprimer / partager le reçu", "Annuler la vente (remise en stock)"},
            new Ui.Choice() { public void onChoice(int which) {
                if (which == 0) ReceiptDialog.show(a, s.id);
                else a.requireOwner(new Runnable() { public void run() {
                    Ui.confirm(a, "Annuler la vente N° " + s.id,
                        "Les articles seront remis en stock et la vente sera retirée des statistiques et des crédits. Continuer ?",
                        "Annuler la vente", new Runnable() { public void run() {
                            db.cancelSale(s.id);
                            Ui.toast(a, "Vente annulée");
                            a.refresh();
                        }});
                }});
            }});
    }
}
