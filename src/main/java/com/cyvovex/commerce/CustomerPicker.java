/*
 * Shows a searchable customer list that is refilled from db.customers on each keystroke. Tapping a
 * row closes the dialog and reports that customer. The neutral button reports null, and "Nouveau
 * client" closes the dialog and opens edit, prefilled with the search text. edit requires a name,
 * saves the customer, re-reads it by id and reports the stored row through the same callback.
 */
package com.cyvovex.commerce;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/** Sélecteur de client (recherche / création). */
public final class CustomerPicker {
    public interface Picked { void onPicked(Models.Customer c); } // null => client divers

    private CustomerPicker() {}

    public static void pick(final MainActivity activity, final Picked cb) {
        LinearLayout box = Ui.vbox(activity);
        box.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12), Ui.dp(activity, 16), Ui.dp(activity, 8));

        final EditText search = Ui.input(activity, "Rechercher (nom ou téléphone)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        box.addView(search, Ui.lpMW());

        // Holds the dialog so that the button and row listeners, built before it exists, can
        // dismiss it. d[0] is assigned before the dialog is shown, so it is set by the time any
        // click happens.
        final AlertDialog[] d = new AlertDialog[1];
        View create = Ui.button(activity, "Nouveau client", "user_plus", 4, new View.OnClickListener() {
            // The current search text becomes the new customer's name.
            @Override public void onClick(View v) { d[0].dismiss(); edit(activity, null, search.getText().toString(), cb); }
        });
        box.addView(create, Ui.margins(Ui.lpMW(), activity, 0, 10, 0, 6));

        final LinearLayout list = Ui.vbox(activity);
        ScrollView sv = new ScrollView(activity); sv.addView(list);
        box.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 320)));

        final Runnable fill = new Runnable() {
            @Override public void run() {
                list.removeAllViews();
                // Queried again after each text change, with the list cleared first so rows never
                // pile up.
                List<Models.Customer> rows = App.get().db.customers(search.getText().toString(), false);
                if (rows.isEmpty()) list.addView(Ui.empty(activity, "users", "Aucun client trouvé."));
                for (final Models.Customer c : rows) {
                    LinearLayout row = Ui.row(activity, "user", 0xFF0B5CAD, c.name, c.phone,
                            c.balance > 0 ? Fmt.money(c.balance) : null, 0xFFB91C1C);
                    row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { d[0].dismiss(); cb.onPicked(c); } });
                    list.addView(row, Ui.lpMW());
                }
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { fill.run(); }
        });
        fill.run();

        d[0] = new AlertDialog.Builder(activity)
                .setTitle("Choisir un client").setView(box)
                .setNegativeButton("Fermer", null)
                .setNeutralButton("Client divers", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface i, int w) { cb.onPicked(null); } })
                .create();
        d[0].show();
    }

    public static void edit(final MainActivity activity, final Models.Customer existing, String prefillName, final Picked cb) {
        LinearLayout f = Ui.vbox(activity);
        final EditText name = Ui.input(activity, "Nom et prénom", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        final EditText phone = Ui.input(activity, "Ex : 76 00 00 00", InputType.TYPE_CLASS_PHONE);
        final EditText note = Ui.input(activity, "Quartier, remarque…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // An existing customer fills all three fields, and prefillName is then ignored.
        if (existing != null) { name.setText(existing.name); phone.setText(existing.phone); note.setText(existing.note); }
        else if (prefillName != null) name.setText(prefillName);
        f.addView(Ui.field(activity, "Nom du client", name));
        f.addView(Ui.field(activity, "Téléphone", phone));
        f.addView(Ui.field(activity, "Note", note));
        Ui.form(activity, existing == null ? "Nouveau client" : "Modifier le client", f, "Enregistrer", new Ui.Validator() {
            @Override public boolean onOk() {
                String n = name.getText().toString().trim();
                if (n.length() == 0) { name.setError("Obligatoire"); return false; }
                // An existing customer is updated in place, so the caller's object changes as
                // well.
                Models.Customer c = (existing != null) ? existing : new Models.Customer();
                c.name = n; c.phone = phone.getText().toString().trim(); c.note = note.getText().toString().trim();
                App.get().db.saveCustomer(c);
                // Re-read after saving so the callback gets the stored row; the in-memory object
                // is the fallback when the lookup returns null.
                Models.Customer saved = App.get().db.getCustomer(c.id);
                cb.onPicked(saved != null ? saved : c);
                return true;
            }
        });
        // Puts the cursor in the name field, the only required one.
        name.requestFocus();
    }
}
