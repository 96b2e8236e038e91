/*
 * Builds and shows the checkout form for the current cart: subtotal, a discount in amount or
 * percent mode, the amount received with quick-fill chips, a change or credit message, and a
 * customer selector. Any edit of the discount or received field, any mode switch and any customer
 * pick runs one shared recalc routine, which refreshes the total, the message and the customer
 * label, and rebuilds the chips. The mode flag, chosen customer and recalc routine sit in
 * one-element arrays so the anonymous listeners can read and replace them. On validation the sale
 * is saved, the cart and App.saleCustomer are cleared, and the new sale id goes to the Done
 * callback.
 */
package com.cyvovex.commerce;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Encaissement d'une vente : total, remise (montant ou %), montant reçu, rendu, et CLIENT optionnel
 * (Client divers par défaut). Renseigner un client autorise une vente à crédit (reste dû = total - reçu). */
public final class CheckoutDialog {
    /**
     * Called after the sale is stored, with the id returned by saveSale.
     */
    public interface Done { void onSaleSaved(long saleId); }

    private CheckoutDialog() {}

    public static void show(final MainActivity activity, final Done done) {
        // The cart total is read once here; every later recalc and onOk work from this captured
        // value.
        final long subtotal = App.get().cartTotal();
        final boolean[] percent = {false};
        // Starts from App.saleCustomer, which may be null; a later pick in CustomerPicker replaces
        // it.
        final Models.Customer[] customer = {App.get().saleCustomer};

        LinearLayout form = Ui.vbox(activity);
        LinearLayout sub = Ui.hbox(activity);
        sub.addView(Ui.text(activity, "Sous-total", 15, 0xFF6B7280, false), Ui.lpW(1));
        sub.addView(Ui.text(activity, Fmt.money(subtotal), 16, 0xFF111827, true));
        form.addView(sub);
        form.addView(Ui.space(activity, 1, 12));

        // Remise
        LinearLayout discountRow = Ui.hbox(activity);
        final EditText disc = Ui.input(activity, "0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        discountRow.addView(disc, Ui.lpW(1));
        discountRow.addView(Ui.space(activity, 8, 1));
        // Amount mode is active at start, matching percent[0] = false; the click listeners are
        // attached further down, once recalc exists.
        final TextView modeMoney = Ui.chip(activity, Fmt.currency, true, null);
        final TextView modePct = Ui.chip(activity, "%", false, null);
        discountRow.addView(modeMoney); discountRow.addView(modePct);
        form.addView(Ui.field(activity, "Remise", discountRow));

        final TextView totalView = Ui.text(activity, "", 28, 0xFF0B5CAD, true);
        LinearLayout totalRow = Ui.hbox(activity);
        totalRow.addView(Ui.text(activity, "À payer", 18, 0xFF111827, true), Ui.lpW(1));
        totalRow.addView(totalView);
        form.addView(totalRow);
        form.addView(Ui.space(activity, 1, 12));

        // Reçu
        final EditText received = Ui.input(activity, "Montant donné par le client", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Ui.setSp(received, 22);
        form.addView(Ui.field(activity, "Montant reçu", received));

        HorizontalScrollView quickScroll = new HorizontalScrollView(activity);
        quickScroll.setHorizontalScrollBarEnabled(false);
        final LinearLayout quick = Ui.hbox(activity);
        quickScroll.addView(quick);
        form.addView(quickScroll, Ui.lpMW());
        form.addView(Ui.space(activity, 1, 12));

        final TextView change = Ui.text(activity, "", 18, 0xFF15803D, true);
        change.setGravity(Gravity.CENTER);
        change.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12));
        form.addView(change, Ui.lpMW());

        // Client
        form.addView(Ui.space(activity, 1, 10));
        final TextView custLabel = Ui.text(activity, "Client divers", 15, 0xFF111827, true);
        LinearLayout custRow = Ui.hbox(activity);
        custRow.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10));
        Ui.ripple(custRow, 0xFFFFFFFF, Ui.dp(activity, 10), 0xFFE3E6EB, Ui.dp(activity, 1));
        custRow.addView(Ui.icon(activity, "user", 0xFF0B5CAD, 22));
        custRow.addView(Ui.space(activity, 10, 1));
        custRow.addView(custLabel, Ui.lpW(1));
        custRow.addView(Ui.icon(activity, "chevron_right", 0xFF6B7280, 18));
        form.addView(Ui.field(activity, "Client (Client divers par défaut, changez-le pour une vente à crédit)", custRow));

        // Kept in an array so the chip listeners built inside it and the watcher below can call it
        // once it is assigned.
        final Runnable[] recalc = new Runnable[1];
        recalc[0] = new Runnable() {
            @Override public void run() {
                // The total follows the current mode: subtotal 10000 with 15 in percent mode gives
                // a discount of 1500 and a total of 8500 when Fmt.decimals is not 0.
                long d = discountValue(disc, percent[0], subtotal);
                long total = subtotal - Math.max(d, 0);
                totalView.setText(Fmt.money(total));

                long paid = parse(received);
                // A blank field means exact payment, the same rule onOk applies when it takes paid
                // as total.
                boolean emptyReceived = received.getText().toString().trim().length() == 0;
                if (emptyReceived) {
                    change.setText("Saisissez le montant reçu (vide = paiement exact)");
                    change.setTextColor(0xFF6B7280);
                    change.setBackground(Ui.bg(0xFFF3F4F6, Ui.dp(activity, 10), 0, 0));
                } else if (paid >= total) {
                    change.setText("Monnaie à rendre : " + Fmt.money(paid - total));
                    change.setTextColor(0xFF15803D);
                    change.setBackground(Ui.bg(0xFFE7F6EC, Ui.dp(activity, 10), 0, 0));
                } else {
                    change.setText("Reste à payer (crédit) : " + Fmt.money(total - paid));
                    change.setTextColor(0xFFB91C1C);
                    change.setBackground(Ui.bg(0xFFFDECEC, Ui.dp(activity, 10), 0, 0));
                }
                // A walk-in shows the fixed label; a named customer shows the name, plus the phone
                // only when it is non-empty.
                custLabel.setText(App.get().isWalkIn(customer[0]) ? "Client divers"
                        : customer[0].name + ((customer[0].phone != null && customer[0].phone.length() > 0) ? " — " + customer[0].phone : ""));

                // Suggestions rapides (exact, billets, crédit total)
                quick.removeAllViews();
                // The chips are rebuilt on every run because the suggested amounts depend on the
                // current total.
                quick.addView(Ui.chip(activity, "Exact", false, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The total is recomputed at click time rather than captured. Setting the
                        // text fires the watcher, so recalc runs again. If the formatted amount
                        // leaves the field empty, "0" is written instead.
                        received.setText(Fmt.moneyInput(subtotal - Math.max(discountValue(disc, percent[0], subtotal), 0)));
                        if (received.getText().length() == 0) received.setText("0");
                    } }));
                for (final long amt : quickAmounts(total)) {
                    quick.addView(Ui.chip(activity, Fmt.amount(amt), false, new View.OnClickListener() {
                        @Override public void onClick(View v) { received.setText(Fmt.moneyInput(amt)); } }));
                }
                quick.addView(Ui.chip(activity, "Tout à crédit", false, new View.OnClickListener() {
                    // Zero received puts the whole total on credit, which onOk accepts only with a
                    // named customer.
                    @Override public void onClick(View v) { received.setText("0"); } }));
            }
        };

        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Both fields share this watcher, so a change in either one recomputes everything.
            @Override public void afterTextChanged(Editable s) { recalc[0].run(); }
        };
        disc.addTextChangedListener(watcher); received.addTextChangedListener(watcher);

        modeMoney.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            percent[0] = false; styleChip(activity, modeMoney, true); styleChip(activity, modePct, false); recalc[0].run(); } });
        modePct.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            percent[0] = true; styleChip(activity, modeMoney, false); styleChip(activity, modePct, true); recalc[0].run(); } });

        custRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CustomerPicker.pick(activity, new CustomerPicker.Picked() {
                    @Override public void onPicked(Models.Customer c) {
                        customer[0] = c;
                        // A walk-in pick clears App.saleCustomer; a named customer is stored there
                        // and stays attached to the cart until a sale is saved.
                        App.get().saleCustomer = App.get().isWalkIn(c) ? null : c;
                        recalc[0].run();
                    }
                });
            }
        });

        // Fills the total, message, label and chips before the form is shown.
        recalc[0].run();

        Ui.form(activity, "Encaissement", form, "Valider la vente", new Ui.Validator() {
            @Override public boolean onOk() {
                long d = discountValue(disc, percent[0], subtotal);
                if (d < 0) { disc.setError("Remise invalide"); return false; }
                long total = subtotal - d;
                // A blank field counts as exact payment. On overpayment, amountReceived is capped
                // at the total while paid keeps what was handed over: with a total of 8500 and
                // 10000 given, 8500 is stored as received and 10000 as paid.
                long paid = (received.getText().toString().trim().length() == 0) ? total : parse(received);
                if (paid < 0) { received.setError("Montant invalide"); return false; }
                long amountReceived = Math.min(paid, total);

                // Une vente payée intégralement n'exige pas de client ; sinon (crédit), il en faut un nommé.
                if (amountReceived < total && App.get().isWalkIn(customer[0])) {
                    Ui.toastLong(activity, "Vente à crédit : choisissez un client nommé (pas « Client divers ») pour enregistrer le reste à payer.");
                    return false;
                }
                // The cart is copied first because it is cleared right after saving.
                List<Models.CartLine> items = new ArrayList<>(App.get().cart);
                // Walk-in sales are stored under walkInId; an id of 0 or less is passed as null.
                long cust = (App.get().isWalkIn(customer[0])) ? App.get().walkInId : customer[0].id;
                long saleId = App.get().db.saveSale(items, d, amountReceived, paid, cust > 0 ? Long.valueOf(cust) : null, App.get().currentUser());

                App.get().cart.clear();
                App.get().saleCustomer = null;
                done.onSaleSaved(saleId);
                return true;
            }
        });
    }

    /**
     * An active chip gets a blue fill and border with white text; an inactive one gets a white
     * fill, a grey border and dark text.
     */
    private static void styleChip(MainActivity activity, TextView v, boolean active) {
        v.setTextColor(active ? 0xFFFFFFFF : 0xFF111827);
        Ui.ripple(v, active ? 0xFF0B5CAD : 0xFFFFFFFF, Ui.dp(activity, 18), active ? 0xFF0B5CAD : 0xFFE3E6EB, Ui.dp(activity, 1));
    }

    /** Valeur de la remise selon le mode (somme fixe ou pourcentage), plafonnée au sous-total ; -1 si invalide. */
    static long discountValue(EditText edit, boolean percent, long subtotal) {
        String s = edit.getText().toString().trim();
        if (s.length() == 0) return 0L;
        if (percent) {
            double p = Fmt.parseQty(s);
            if (Double.isNaN(p) || p < 0 || p > 100) return -1;
            long v = Math.round(subtotal * p / 100.0);
            // With no decimals, the percent discount is rounded to the nearest multiple of 100
            // units before the cap: subtotal 12345 at 10% gives v = 1235, which becomes 1200.
            return Fmt.decimals == 0 ? Math.min(Math.round(v / 100.0) * 100, subtotal) : Math.min(v, subtotal);
        } else {
            long v = Fmt.parseMoney(s);
            if (v < 0) return -1;
            // An amount above the subtotal is capped, so the total in amount mode never drops
            // below zero.
            return Math.min(v, subtotal);
        }
    }

    /** Suggestions de montants reçus (au plus 4), selon que la devise a des décimales ou non. */
    static List<Long> quickAmounts(long total) {
        // Each pool value rounds the total up to its next multiple. Values equal to the total, or
        // already listed, are skipped. With decimals, a total of 1250 gives 1500, 2000, 5000 and
        // 10000; the 2000 from the 2000 pool entry is a duplicate. A total of 0 gives no
        // suggestion.
        List<Long> out = new ArrayList<>();
        long[] pool = Fmt.decimals == 0
                ? new long[]{50000, 100000, 200000, 500000, 1000000, 2000000, 5000000}
                : new long[]{500, 1000, 2000, 5000, 10000, 20000, 50000};
        for (long p : pool) {
            long v = p * ((total + p - 1) / p); // total arrondi au multiple de p supérieur ou égal
            if (v > total && !out.contains(Long.valueOf(v))) out.add(Long.valueOf(v));
            if (out.size() >= 4) break;
        }
        return out;
    }

    /** Montant saisi dans le champ, lu avec Fmt.parseMoney(). */
    private static long parse(EditText edit) { return Fmt.parseMoney(edit.getText().toString()); }
}
