/*
 * Shows customers with their credit balances, filtered by a search text and a debt-only toggle,
 * plus a per-customer dialog for repayments, contact and history. build() assembles the
 * outstanding-credit header, search field, filter chips and scrolling list, then calls fill(),
 * which queries db.customers(query, debtOnly) and rebuilds the rows. The fields query and debtOnly
 * hold the filter state across rebuilds, and fill() depends on list having been assigned by
 * build(). Tapping a row opens details(), which reloads the customer by id. After a repayment is
 * saved through repay(), or a repayment is deleted, the dialog closes, the activity refreshes and
 * details() reopens with fresh data.
 */
package com.cyvovex.commerce;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Customers and credit receivables: who owes what. Allows repayments.
 */
public class CustomersScreen extends Screen {

    /**
     * Search text kept across rebuilds; build() writes it back into the new field so a redraw does
     * not lose what was typed.
     */
    private String query = "";
    /**
     * When true, only customers with debt are requested; the list opens on this filter.
     */
    private boolean debtOnly = true;
    /**
     * Recreated by each build(); fill() must not run before build() has assigned it.
     */
    private LinearLayout list;

    public CustomersScreen(MainActivity a) {
        super(a);
    }

    @Override
    public String title() {
        return "Clients & crédits";
    }

    @Override
    public String icon() {
        return "users";
    }

    @Override
    public View build() {
        LinearLayout root = Ui.vbox(a);
        root.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), 0);

        // The header total comes straight from the database and ignores the search text and
        // filter.
        long totalOwing = db.totalCreditsOutstanding();
        LinearLayout summary = Ui.card(a);
        LinearLayout head = Ui.hbox(a);
        head.addView(Ui.iconBadge(a, "wallet", 0xFFB91C1C, 0xFFFDECEC, 44));
        head.addView(Ui.space(a, 12, 1));
        LinearLayout sc = Ui.vbox(a);
        sc.addView(Ui.text(a, "Crédits clients en cours (argent dehors)", 13, 0xFF6B7280, false));
        sc.addView(Ui.text(a, Fmt.money(totalOwing), 22, 0xFFB91C1C, true));
        head.addView(sc, Ui.lpW(1));
        summary.addView(head);
        root.addView(summary, Ui.lpMW());

        LinearLayout search = Ui.hbox(a);
        search.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 8));
        final EditText et = Ui.input(a, "Rechercher un client",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Set before the listener is attached, so restoring the text does not trigger an extra
        // fill().
        et.setText(query);
        et.setCompoundDrawablesRelative(
                new Icons("search", 0xFF6B7280, Ui.dp(a, 20)), null, null, null);
        et.setCompoundDrawablePadding(Ui.dp(a, 8));
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {
            }

            public void onTextChanged(CharSequence s, int i, int b, int c) {
            }

            // Each edit stores the text and calls fill() directly, so only the list is rebuilt and
            // the search field itself is not recreated.
            public void afterTextChanged(Editable s) {
                query = s.toString();
                fill();
            }
        });
        search.addView(et, Ui.lpW(1));
        search.addView(Ui.space(a, 8, 1));
        search.addView(Ui.button(a, null, "user_plus", 0, new View.OnClickListener() {
            public void onClick(View v) {
                // Opens CustomerPicker.edit with no customer; when it reports a pick, the whole
                // screen is refreshed.
                CustomerPicker.edit(a, null, null, new CustomerPicker.Picked() {
                    public void onPicked(Models.Customer c) {
                        a.refresh();
                    }
                });
            }
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 46)));
        root.addView(search, Ui.lpMW());

        LinearLayout filters = Ui.hbox(a);
        filters.setPadding(0, 0, 0, Ui.dp(a, 8));
        // Each chip's selected state is read from debtOnly at build time, so clicking sets the
        // flag and then asks the activity to refresh to redraw both chips.
        filters.addView(Ui.chip(a, "Avec dette", debtOnly, new View.OnClickListener() {
            public void onClick(View v) {
                debtOnly = true;
                a.refresh();
            }
        }));
        filters.addView(Ui.chip(a, "Tous les clients", !debtOnly, new View.OnClickListener() {
            public void onClick(View v) {
                debtOnly = false;
                a.refresh();
            }
        }));
        root.addView(filters);

        ScrollView scroll = new ScrollView(a);
        list = Ui.vbox(a);
        list.setBackground(Ui.bg(0xFFFFFFFF, Ui.dp(a, 12), 0xFFE3E6EB, Ui.dp(a, 1)));
        scroll.addView(list);
        // A height of 0 with weight 1 makes the scroll area take the height left below the header,
        // search and filters.
        root.addView(scroll, Ui.margins(new LinearLayout.LayoutParams(-1, 0, 1), a,
                0, 0, 0, 12));
        fill();
        return root;
    }

    private void fill() {
        // Old rows are cleared first because fill() runs on every keystroke.
        list.removeAllViews();
        List<Models.Customer> customers = db.customers(query, debtOnly);
        if (customers.isEmpty()) {
            list.addView(Ui.empty(a, "users",
                    debtOnly ? "Aucune dette en cours." : "Aucun client enregistré."));
            return;
        }
        for (final Models.Customer c : customers) {
            // A positive balance shows the amount in one colour, while zero or a negative balance
            // shows "Soldé" in another, so a customer with an advance of 500 also reads "Soldé"
            // here.
            LinearLayout row = Ui.row(a, "user", c.balance > 0 ? 0xFFB91C1C : 0xFF15803D,
                    c.name, c.phone,
                    c.balance > 0 ? Fmt.money(c.balance) : "Soldé",
                    c.balance > 0 ? 0xFFB91C1C : 0xFF15803D);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the id is passed; details() reads the customer again so it shows
                    // current figures.
                    details(c.id);
                }
            });
            list.addView(row, Ui.lpMW());
            list.addView(Ui.divider(a));
        }
    }

    private void details(final long customerId) {
        final Models.Customer c = db.getCustomer(customerId);
        // A customer that can no longer be loaded opens nothing.
        if (c == null) return;
        // A one-element array lets listeners built below reach the dialog, which is only created
        // at the end of this method; they run after d[0] is assigned.
        final AlertDialog[] d = new AlertDialog[1];
        LinearLayout content = Ui.vbox(a);
        content.setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), Ui.dp(a, 8));

        // Three cases: a balance of 1500 reads "Reste à payer", a balance of -500 reads "Avance"
        // with the sign flipped to 500, and 0 reads "Compte soldé".
        TextView owed = Ui.text(a,
                c.balance > 0 ? "Reste à payer : " + Fmt.money(c.balance)
                        : (c.balance < 0 ? "Avance : " + Fmt.money(-c.balance) : "Compte soldé"),
                20, c.balance > 0 ? 0xFFB91C1C : 0xFF15803D, true);
        owed.setBackground(Ui.bg(c.balance > 0 ? 0xFFFDECEC : 0xFFE7F6EC, Ui.dp(a, 10), 0, 0));
        owed.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        content.addView(owed, Ui.lpMW());

        if (c.phone != null && c.phone.length() > 0) {
            TextView phone = Ui.text(a, "Téléphone : " + c.phone, 15, 0xFF111827, false);
            phone.setPadding(0, Ui.dp(a, 8), 0, 0);
            content.addView(phone);
        }
        if (c.note != null && c.note.length() > 0)
            content.addView(Ui.text(a, c.note, 14, 0xFF6B7280, false));

        LinearLayout buttons = Ui.hbox(a);
        buttons.setPadding(0, Ui.dp(a, 12), 0, 0);
        buttons.addView(Ui.button(a, "Remboursement", "money", 3, new View.OnClickListener() {
            public void onClick(View v) {
                repay(c, new Runnable() {
                    public void run() {
                        // After a repayment this dialog is closed and reopened by id, because c
                        // still holds the balance from before the payment.
                        d[0].dismiss();
                        a.refresh();
                        details(customerId);
                    }
                });
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        content.addView(buttons, Ui.lpMW());

        LinearLayout contact = Ui.hbox(a);
        contact.setPadding(0, Ui.dp(a, 8), 0, 0);
        contact.addView(Ui.button(a, "Appeler", "phone", 4, new View.OnClickListener() {
            public void onClick(View v) {
                if (c.phone == null || c.phone.length() == 0) {
                    Ui.toast(a, "Aucun numéro enregistré");
                    return;
                }
                try {
                    // Spaces are stripped from the stored number before building the tel: URI.
                    // ACTION_DIAL opens the dialer without placing the call, and a failure to
                    // start it ends in a toast.
                    a.startActivity(new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + c.phone.replace(" ", ""))));
                } catch (Exception ex) {
                    Ui.toast(a, "Impossible d'ouvrir le téléphone");
                }
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        contact.addView(Ui.space(a, 8, 1));
        contact.addView(Ui.button(a, "Rappel", "message", 4, new View.OnClickListener() {
            public void onClick(View v) {
                // The reminder quotes c.balance as it was loaded when the dialog opened, and only a
                // debt is reminded.
                if (c.balance <= 0) { Ui.toast(a, "Aucun montant à régler"); return; }
                String msg = "Bonjour " + c.name + ", sauf erreur de notre part, il reste "
                        + Fmt.money(c.balance) + " à régler à " + App.get().shopName() + ". Merci !";
                Intent in = new Intent(Intent.ACTION_SEND);
                in.setType("text/plain");
                in.putExtra(Intent.EXTRA_TEXT, msg);
                // The chooser lets the user pick which app sends the text.
                a.startActivity(Intent.createChooser(in, "Envoyer un rappel"));
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        contact.addView(Ui.space(a, 8, 1));
        contact.addView(Ui.button(a, "Modifier", "edit", 4, new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is closed before editing, and after saving only the screen refreshes;
                // details() is not reopened.
                d[0].dismiss();
                CustomerPicker.edit(a, c, null, new CustomerPicker.Picked() {
                    public void onPicked(Models.Customer x) {
                        a.refresh();
                    }
                });
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        content.addView(contact, Ui.lpMW());

        TextView history = Ui.text(a, "Historique", 16, 0xFF111827, true);
        history.setPadding(0, Ui.dp(a, 16), 0, Ui.dp(a, 6));
        content.addView(history);
        List<Models.LedgerEntry> ledger = db.ledger(c.id);
        if (ledger.isEmpty()) {
            content.addView(Ui.text(a, "Aucune opération.", 14, 0xFF6B7280, false));
        }
        for (final Models.LedgerEntry e : ledger) {
            LinearLayout row;
            if (e.isSale) {
                // A sale counts as cancelled only when its status equals "ANNULEE" exactly.
                boolean cancelled = "ANNULEE".equals(e.status);
                // For a total of 10000 with 6000 paid, remaining is 4000 and the row shows "+"
                // plus that amount. A remaining of zero or less shows "Payée", and a cancelled
                // sale shows a dash whatever it owes.
                long remaining = e.amount - e.paid;
                row = Ui.row(a, "receipt", cancelled ? 0xFF6B7280 : 0xFFB91C1C,
                        "Vente N° " + e.id,
                        Fmt.dateTime(e.created) + " · total " + Fmt.money(e.amount) + " · payé "
                                + Fmt.money(e.paid) + (cancelled ? " · ANNULÉE" : ""),
                        cancelled ? "—" : (remaining > 0 ? "+" + Fmt.money(remaining) : "Payée"),
                        cancelled ? 0xFF6B7280 : (remaining > 0 ? 0xFFB91C1C : 0xFF15803D));
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ReceiptDialog.show(a, e.id);
                    }
                });
            } else {
                // Every non-sale entry is shown as a repayment, with a minus sign and the note
                // appended when present.
                row = Ui.row(a, "money", 0xFF15803D, "Remboursement",
                        Fmt.dateTime(e.created) + (e.note != null && e.note.length() > 0 ? " · " + e.note : ""),
                        "−" + Fmt.money(e.amount), 0xFF15803D);
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // Deletion requires passing requireOwner and then a confirmation. Once
                        // confirmed, the payment is deleted and the dialog is refreshed the same
                        // way as after a repayment. The listener returns true so the long press is
                        // consumed.
                        a.requireOwner(new Runnable() {
                            public void run() {
                                Ui.confirm(a, "Supprimer le remboursement",
                                        "Supprimer ce remboursement de " + Fmt.money(e.amount) + " ?", "Supprimer",
                                        new Runnable() {
                                            public void run() {
                                                db.deleteCreditPayment(e.id);
                                                d[0].dismiss();
                                                a.refresh();
                                                details(customerId);
                                            }
                                        });
                            }
                        });
                        return true;
                    }
                });
            }
            row.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 8));
            content.addView(row, Ui.lpMW());
            content.addView(Ui.divider(a));
        }

        ScrollView scroll = new ScrollView(a);
        scroll.addView(content);
        // Built last so every row above already exists; assigning d[0] here is what makes the
        // earlier dismiss calls work. "Fermer" has no listener and only closes.
        d[0] = new AlertDialog.Builder(a).setTitle(c.name).setView(scroll)
                .setPositiveButton("Fermer", null).create();
        d[0].show();
    }

    private void repay(final Models.Customer c, final Runnable done) {
        LinearLayout content = Ui.vbox(a);
        final EditText amount = Ui.input(a, "Montant remboursé",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Prefilled with the full debt when there is one, and left empty for zero or an advance.
        if (c.balance > 0) amount.setText(Fmt.moneyInput(c.balance));
        amount.selectAll();
        content.addView(Ui.field(a, "Montant (" + Fmt.currency + ") — dette : "
                + Fmt.money(Math.max(0, c.balance)), amount));
        final EditText note = Ui.input(a, "Note (facultatif)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        content.addView(Ui.field(a, "Note", note));
        Ui.form(a, "Remboursement — " + c.name, content, "Enregistrer", new Ui.Validator() {
            public boolean onOk() {
                // Returning false keeps the form open. Any parsed amount of zero or less is
                // rejected with an error on the field.
                long val = Fmt.parseMoney(amount.getText().toString());
                if (val <= 0) {
                    amount.setError("Montant invalide");
                    return false;
                }
                // The note is trimmed before saving. done then runs, closing and reopening the
                // details dialog.
                db.addCreditPayment(c.id, val, note.getText().toString().trim());
                Ui.toast(a, "Remboursement enregistré");
                done.run();
                return true;
            }
        });
        // Focus is requested after the form is shown, with the prefilled amount already selected.
        amount.requestFocus();
    }
}
