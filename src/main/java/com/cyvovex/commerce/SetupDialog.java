/*
 * The shop settings form, opened by MainActivity in two ways: show(a, true, onDone) on first run
 * (while setup_done is not "1"), and show(a, false, onDone) from the menu. Both edit shop_name,
 * shop_address, shop_phone, currency and receipt_footer, filled with the stored values; the menu
 * version also edits ask_qty ("1"/"0") and printer_width ("32" for 58 mm, "48" for 80 mm). An
 * empty shop name keeps the form open. Saving marks setup_done=1, reloads the currency through
 * App.loadCurrency and runs onDone. The first-run form also offers to recover an existing account
 * through Account.recoverFlow; when no backup is restored, the form opens again.
 * decimalsFor gives the number of decimals shown for a currency (0 when it has no cents).
 */
package com.cyvovex.commerce;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

/** Réglages de la boutique (premier lancement et menu). */
public final class SetupDialog {

    private SetupDialog() {}

    /** Devises sans centimes (codes ISO et écritures courantes). */
    private static final String[] NO_CENTS = {"FCFA", "CFA", "F", "XOF", "XAF", "GNF", "FG",
            "RWF", "FRW", "BIF", "FBU", "KMF", "DJF", "MGA", "AR", "UGX", "JPY", "KRW", "VND",
            "CLP", "PYG", "ISK", "XPF"};

    /** Nombre de décimales affichées pour la devise : 0 sans centimes (FCFA…), sinon 2. */
    public static int decimalsFor(String currency) {
        String c = currency.replaceAll("[\\s.]", "").toUpperCase(Locale.ROOT);
        for (String z : NO_CENTS) if (z.equals(c)) return 0;
        return 2;
    }

    /** @param firstRun vrai au premier lancement (propose la récupération du compte). */
    public static void show(final MainActivity a, final boolean firstRun, final Runnable onDone) {
        final Db db = App.get().db;
        LinearLayout box = Ui.vbox(a);
        final AlertDialog[] dlg = new AlertDialog[1];

        if (firstRun) {
            box.addView(Ui.text(a, "Bienvenue ! Renseignez votre boutique, ou récupérez votre compte "
                    + "si vous aviez déjà l'application sur un autre téléphone.", 14, 0xFF6B7280, false));
            box.addView(Ui.button(a, "Récupérer mon compte", "swap", 4, new View.OnClickListener() {
                public void onClick(View v) {
                    dlg[0].dismiss();
                    Account.recoverFlow(a, new Runnable() {
                        public void run() { if (!App.get().isSetupDone()) show(a, true, onDone); }
                    });
                }
            }), Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(a, 46)), a, 0, 10, 0, 6));
        }

        final EditText name = Ui.input(a, "Ex : Boutique Awa",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setText(db.getSetting("shop_name", ""));
        box.addView(Ui.field(a, "Nom de la boutique", name));
        final EditText address = Ui.input(a, "Quartier, ville",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        address.setText(db.getSetting("shop_address", ""));
        box.addView(Ui.field(a, "Adresse", address));
        final EditText phone = Ui.input(a, "Ex : 76 00 00 00", InputType.TYPE_CLASS_PHONE);
        phone.setText(db.getSetting("shop_phone", ""));
        box.addView(Ui.field(a, "Téléphone", phone));
        final EditText currency = Ui.input(a, "FCFA",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        currency.setText(db.getSetting("currency", "FCFA"));
        box.addView(Ui.field(a, "Devise", currency));
        final EditText footer = Ui.input(a, "Merci pour votre achat !",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        footer.setText(db.getSetting("receipt_footer", "Merci pour votre achat !"));
        box.addView(Ui.field(a, "Message en bas du ticket", footer));

        final String[] askQty = {db.getSetting("ask_qty", "1")};
        final String[] width = {db.getSetting("printer_width", "32")};
        if (!firstRun) {
            box.addView(Ui.field(a, "Demander la quantité quand un article est touché à la caisse",
                    choice(a, new String[]{"Oui", "Non"}, new String[]{"1", "0"}, askQty)));
            box.addView(Ui.field(a, "Largeur de l'imprimante de tickets",
                    choice(a, new String[]{"58 mm", "80 mm"}, new String[]{"32", "48"}, width)));
        }

        dlg[0] = Ui.form(a, firstRun ? "Votre boutique" : "Réglages de la boutique", box, "Enregistrer",
                new Ui.Validator() { public boolean onOk() {
            String n = name.getText().toString().trim();
            if (n.length() == 0) { name.setError("Obligatoire"); return false; }
            String cur = currency.getText().toString().trim();
            if (cur.length() == 0) cur = "FCFA";
            db.setSetting("shop_name", n);
            db.setSetting("shop_address", address.getText().toString().trim());
            db.setSetting("shop_phone", phone.getText().toString().trim());
            db.setSetting("currency", cur);
            db.setSetting("receipt_footer", footer.getText().toString().trim());
            if (!firstRun) {
                db.setSetting("ask_qty", askQty[0]);
                db.setSetting("printer_width", width[0]);
            }
            db.setSetting("setup_done", "1");
            App.get().loadCurrency();
            Ui.toast(a, "Réglages enregistrés");
            onDone.run();
            return true;
        }});
        if (firstRun) name.requestFocus();
    }

    /** Rangée de chips à choix unique ; value[0] suit la chip touchée. */
    private static LinearLayout choice(final MainActivity a, final String[] labels, final String[] codes,
                                       final String[] value) {
        final LinearLayout row = Ui.hbox(a);
        final Runnable[] draw = new Runnable[1];
        draw[0] = new Runnable() {
            public void run() {
                row.removeAllViews();
                for (int i = 0; i < labels.length; i++) {
                    final String code = codes[i];
                    row.addView(Ui.chip(a, labels[i], code.equals(value[0]), new View.OnClickListener() {
                        public void onClick(View v) { value[0] = code; draw[0].run(); }
                    }));
                }
            }
        };
        draw[0].run();
        return row;
    }
}
