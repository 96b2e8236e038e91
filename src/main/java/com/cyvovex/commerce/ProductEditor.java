/*
 * Product dialogs opened from the stock and till screens. edit fills a form from the product
 * (a new one when its id is 0 or it is null), refuses an empty name, a price that Fmt.parseMoney
 * rejects and a barcode that another active product already carries, then saves through
 * Db.saveProduct and hands the saved product to Saved. The purchase price is shown to the owner
 * only, and the opening stock only for a new product. The barcode can be scanned: the form hides
 * while the scanner is open. move records an entry (ENTREE), a loss (PERTE) or a count (AJUST)
 * through Db.stockMove; history lists Db.moves for one product, or for all when the id is 0.
 */
package com.cyvovex.commerce;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Fiche produit, mouvements de stock et historique. */
public final class ProductEditor {

    private ProductEditor() {}

    public interface Saved { void onSaved(Models.Product p); }

    private static final int DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    /** Création (id 0 ou null) ou modification d'un produit. */
    public static void edit(final MainActivity a, Models.Product product, final Saved saved) {
        final Models.Product p = product == null ? new Models.Product() : product;
        final boolean isNew = p.id == 0;
        final boolean owner = App.get().owner;
        final Db db = App.get().db;
        LinearLayout box = Ui.vbox(a);
        final AlertDialog[] dlg = new AlertDialog[1];

        final EditText name = Ui.input(a, "Nom du produit",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setText(p.name);
        box.addView(Ui.field(a, "Nom", name));

        final EditText barcode = Ui.input(a, "Vide = code interne", InputType.TYPE_CLASS_TEXT);
        if (p.barcode != null) barcode.setText(p.barcode);
        LinearLayout codeRow = Ui.hbox(a);
        codeRow.addView(barcode, Ui.lpW(1));
        codeRow.addView(Ui.space(a, 8, 1));
        codeRow.addView(Ui.iconButton(a, "scan", 0xFF0B5CAD, 0xFFE6F0FA, new View.OnClickListener() {
            public void onClick(View v) {
                // Le scanner est posé sur l'activité : la fiche est masquée pendant le scan.
                dlg[0].hide();
                a.openScanner("Scanner — Code-barres", false, new ScannerView.Listener() {
                    public void onCode(String code) { barcode.setText(code); }
                    public void onClosed() { dlg[0].show(); }
                });
                // Autorisation de la caméra en attente : la fiche reste visible.
                if (a.scanner() == null) dlg[0].show();
            }
        }));
        box.addView(Ui.field(a, "Code-barres", codeRow));

        final EditText category = Ui.input(a, "Ex : Boissons",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        category.setText(p.category);
        LinearLayout catBox = Ui.vbox(a);
        catBox.addView(category, Ui.lpMW());
        List<String> cats = db.categories();
        if (!cats.isEmpty()) {
            LinearLayout chips = Ui.hbox(a);
            chips.setPadding(0, Ui.dp(a, 8), 0, 0);
            for (final String c : cats) {
                chips.addView(Ui.chip(a, c, false, new View.OnClickListener() {
                    public void onClick(View v) { category.setText(c); }
                }));
            }
            HorizontalScrollView hs = new HorizontalScrollView(a);
            hs.setHorizontalScrollBarEnabled(false);
            hs.addView(chips);
            catBox.addView(hs, Ui.lpMW());
        }
        box.addView(Ui.field(a, "Catégorie", catBox));

        final EditText unit = Ui.input(a, "pièce, kg, litre…", InputType.TYPE_CLASS_TEXT);
        if (p.unit != null) unit.setText(p.unit);
        box.addView(Ui.field(a, "Unité", unit));

        final EditText price = Ui.input(a, "Prix de vente", DECIMAL);
        if (!isNew || p.price != 0) price.setText(Fmt.moneyInput(p.price));
        box.addView(Ui.field(a, "Prix de vente (" + Fmt.currency + ")", price));

        final EditText cost = Ui.input(a, "Prix d'achat", DECIMAL);
        if (!isNew || p.cost != 0) cost.setText(Fmt.moneyInput(p.cost));
        if (owner) box.addView(Ui.field(a, "Prix d'achat (" + Fmt.currency + ")", cost));

        final EditText stock = Ui.input(a, "0", DECIMAL);
        if (isNew) box.addView(Ui.field(a, "Stock initial", stock));

        final EditText alert = Ui.input(a, "0", DECIMAL);
        if (!isNew || p.alert != 0) alert.setText(Fmt.qty(p.alert).replace(',', '.'));
        box.addView(Ui.field(a, "Seuil d'alerte (stock faible)", alert));

        dlg[0] = Ui.form(a, isNew ? "Nouveau produit" : "Modifier le produit", box, "Enregistrer",
                new Ui.Validator() { public boolean onOk() {
            String n = name.getText().toString().trim();
            if (n.length() == 0) { name.setError("Obligatoire"); return false; }
            String code = barcode.getText().toString().trim();
            if (db.barcodeUsedByOther(code, p.id)) {
                barcode.setError("Code-barres déjà utilisé par un autre produit");
                return false;
            }
            long pv = Fmt.parseMoney(price.getText().toString());
            if (pv < 0) { price.setError("Prix invalide"); return false; }
            long pa = p.cost;
            if (owner) {
                pa = cost.getText().toString().trim().length() == 0 ? 0 : Fmt.parseMoney(cost.getText().toString());
                if (pa < 0) { cost.setError("Prix invalide"); return false; }
            }
            double st = qty(stock);
            if (Double.isNaN(st)) { stock.setError("Quantité invalide"); return false; }
            double al = qty(alert);
            if (Double.isNaN(al)) { alert.setError("Quantité invalide"); return false; }
            p.name = n;
            p.barcode = code;
            p.category = category.getText().toString().trim();
            p.unit = unit.getText().toString().trim();
            p.price = pv;
            p.cost = pa;
            if (isNew) p.stock = st;
            p.alert = al;
            db.saveProduct(p);
            Ui.toast(a, "Produit enregistré");
            saved.onSaved(p);
            return true;
        }});
        if (isNew) name.requestFocus();
    }

    /** Quantité d'un champ, vide = 0 ; NaN si le texte n'est pas un nombre. */
    private static double qty(EditText e) {
        String s = e.getText().toString().trim();
        return s.length() == 0 ? 0 : Fmt.parseQty(s);
    }

    /** Mouvement de stock : entrée, perte ou inventaire (stock compté). */
    public static void move(final MainActivity a, final Models.Product p, final Runnable done) {
        final String[] codes = {"ENTREE", "PERTE", "AJUST"};
        final String[] labels = {"Entrée", "Perte", "Inventaire"};
        final String[] hints = {"La quantité est ajoutée au stock.", "La quantité est retirée du stock.",
                "Le stock devient la quantité comptée."};
        final String[] type = {codes[0]};
        LinearLayout box = Ui.vbox(a);
        box.addView(Ui.text(a, "Stock actuel : " + Fmt.qty(p.stock)
                + (p.unit != null && p.unit.length() > 0 ? " " + p.unit : ""), 15, 0xFF111827, true));

        final LinearLayout chips = Ui.hbox(a);
        final TextView hint = Ui.text(a, "", 13, 0xFF6B7280, false);
        final Runnable[] draw = new Runnable[1];
        draw[0] = new Runnable() {
            public void run() {
                chips.removeAllViews();
                for (int i = 0; i < codes.length; i++) {
                    final String c = codes[i];
                    if (c.equals(type[0])) hint.setText(hints[i]);
                    chips.addView(Ui.chip(a, labels[i], c.equals(type[0]), new View.OnClickListener() {
                        public void onClick(View v) { type[0] = c; draw[0].run(); }
                    }));
                }
            }
        };
        draw[0].run();
        box.addView(Ui.field(a, "Type de mouvement", chips));
        box.addView(hint);

        final EditText qty = Ui.input(a, "Quantité", DECIMAL);
        box.addView(Ui.field(a, "Quantité", qty));
        final EditText note = Ui.input(a, "Fournisseur, motif… (facultatif)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        box.addView(Ui.field(a, "Note", note));

        Ui.form(a, "Mouvement — " + p.name, box, "Enregistrer", new Ui.Validator() { public boolean onOk() {
            double q = Fmt.parseQty(qty.getText().toString());
            if (Double.isNaN(q)) { qty.setError("Quantité invalide"); return false; }
            App.get().db.stockMove(p.id, type[0], q, note.getText().toString().trim());
            Ui.toast(a, "Mouvement enregistré");
            done.run();
            return true;
        }});
        qty.requestFocus();
    }

    /** Libellé d'un type de mouvement de stock_moves. */
    static String typeLabel(String t) {
        if ("INITIAL".equals(t)) return "Stock initial";
        if ("VENTE".equals(t)) return "Vente";
        if ("ANNULATION".equals(t)) return "Annulation";
        if ("ENTREE".equals(t)) return "Entrée";
        if ("PERTE".equals(t)) return "Perte";
        if ("AJUST".equals(t)) return "Inventaire";
        return t;
    }

    /** Historique des mouvements d'un produit (productId 0 = tous les produits). */
    public static void history(MainActivity a, long productId, String title) {
        List<Models.Move> moves = App.get().db.moves(productId, 300);
        LinearLayout list = Ui.vbox(a);
        if (moves.isEmpty()) list.addView(Ui.empty(a, "history", "Aucun mouvement de stock."));
        for (Models.Move m : moves) {
            String what = typeLabel(m.type);
            if (productId == 0) what = (m.productName == null ? "Produit supprimé" : m.productName) + " · " + what;
            String sub = Fmt.dateTime(m.created) + " · Stock après : " + Fmt.qty(m.stockAfter)
                    + (m.note == null || m.note.length() == 0 ? "" : "\n" + m.note);
            list.addView(Ui.row(a, m.qty < 0 ? "minus" : "plus", m.qty < 0 ? 0xFFB91C1C : 0xFF15803D, what, sub,
                    (m.qty > 0 ? "+" : "") + Fmt.qty(m.qty), m.qty < 0 ? 0xFFB91C1C : 0xFF15803D), Ui.lpMW());
            list.addView(Ui.divider(a));
        }
        ScrollView sv = new ScrollView(a);
        sv.addView(list);
        new AlertDialog.Builder(a).setTitle(title).setView(sv).setPositiveButton("Fermer", null).show();
    }
}
