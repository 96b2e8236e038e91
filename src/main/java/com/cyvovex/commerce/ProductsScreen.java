/*
 * Builds the product list screen: an action bar, a search field, scrolling filter chips, a count
 * label and a ListView fed by an anonymous BaseAdapter over items. The filter state lives in the
 * query, lowOnly and category fields. Typing updates query and calls reload() directly, while chip
 * clicks change lowOnly or category and then call a.refresh(). reload() swaps in a new result list
 * and updates the adapter and count label. Tapping a row, or scanning a barcode that
 * db.findByBarcode knows, opens details(), a dialog of fields and action buttons. Actions that
 * change data are wrapped in a.requireOwner, and purchase prices are shown only when
 * App.get().owner is true.
 */
package com.cyvovex.commerce;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste des produits avec recherche instantanée, filtres (catégorie, stock
 * faible), création, scan de code-barres et fiche détaillée.
 */
public class ProductsScreen extends Screen {

    /**
     * These filters are instance fields, so they survive each build() call: build() refills the
     * search field from query and marks the chips selected from lowOnly and category.
     */
    private String query = "";
    private boolean lowOnly = false;
    private String category = "";

    /**
     * reload() replaces the whole list instead of changing it in place, which works because the
     * adapter reads items through this field on every call.
     */
    private List<Models.Product> items = new ArrayList<>();
    /**
     * Both adapter and countView are assigned only inside build(), so reload() null-checks them
     * and can run whether or not they exist yet.
     */
    private BaseAdapter adapter;
    private TextView countView;

    public ProductsScreen(MainActivity activity) {
        super(activity);
    }

    @Override
    public String title() {
        return "Produits & stock";
    }

    @Override
    public String icon() {
        return "box";
    }

    @Override
    public View build() {
        // owner is captured once per build, so rows drawn later by getView show or hide the
        // purchase price using the flag as it was at build time.
        final boolean owner = App.get().owner;
        LinearLayout root = Ui.vbox(a);
        root.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), 0);

        // Boutons d'action
        LinearLayout bar = Ui.hbox(a);
        // Creation goes through a.requireOwner, and the editor gets a fresh Models.Product; once
        // onSaved fires, a.refresh() is called rather than reload().
        bar.addView(Ui.button(a, "Nouveau", "plus", 0, new View.OnClickListener() {
            public void onClick(View v) {
                a.requireOwner(new Runnable() {
                    public void run() {
                        ProductEditor.edit(a, new Models.Product(), new ProductEditor.Saved() {
                            public void onSaved(Models.Product p) {
                                a.refresh();
                            }
                        });
                    }
                });
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        bar.addView(Ui.space(a, 8, 1));
        // The scan flow either shows an existing product or offers to create one prefilled with
        // the scanned code, as scanStock() decides.
        bar.addView(Ui.button(a, "Scanner", "scan", 1, new View.OnClickListener() {
            public void onClick(View v) {
                scanStock();
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        bar.addView(Ui.space(a, 8, 1));
        // Id 0 is passed here, while the per-product Historique button in details() passes p.id.
        bar.addView(Ui.iconButton(a, "history", 0xFF0B5CAD, 0xFFE6F0FA, new View.OnClickListener() {
            public void onClick(View v) {
                ProductEditor.history(a, 0, "Historique des mouvements de stock");
            }
        }), new LinearLayout.LayoutParams(Ui.dp(a, 46), Ui.dp(a, 46)));
        root.addView(bar, Ui.lpMW());

        root.addView(Ui.space(a, 1, 10));

        // Barre de recherche
        EditText search = Ui.input(a, "Rechercher par nom, code-barres ou catégorie",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The last query is restored before the watcher is attached, so this setText does not
        // itself trigger reload().
        search.setText(query);
        search.setCompoundDrawablesRelative(new Icons("search", 0xFF6B7280, Ui.dp(a, 20)), null, null, null);
        search.setCompoundDrawablePadding(Ui.dp(a, 8));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit updates query and reloads in place, so results change per keystroke
            // without rebuilding the screen.
            public void afterTextChanged(Editable s) {
                query = s.toString();
                reload();
            }
        });
        root.addView(search, Ui.lpMW());

        // Filtres (chips défilantes)
        HorizontalScrollView chipScroll = new HorizontalScrollView(a);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.hbox(a);
        chips.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 6));
        // Tous is selected only when neither filter is active; clicking it clears lowOnly and
        // category but keeps query.
        chips.addView(Ui.chip(a, "Tous", !lowOnly && category.length() == 0, new View.OnClickListener() {
            public void onClick(View v) {
                lowOnly = false;
                category = "";
                a.refresh();
            }
        }));
        // The number in the chip label is read at build time and does not depend on the current
        // query or category.
        int low = db.lowStockCount();
        chips.addView(Ui.chip(a, "Stock faible (" + low + ")", lowOnly, new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the low-stock filter; it combines with any selected category, since both
                // go to searchProducts.
                lowOnly = !lowOnly;
                a.refresh();
            }
        }));
        List<String> cats = db.categories();
        for (int i = 0; i < cats.size(); i++) {
            final String cat = cats.get(i);
            chips.addView(Ui.chip(a, cat, cat.equals(category), new View.OnClickListener() {
                public void onClick(View v) {
                    // Clicking the selected category clears it, and clicking another one selects
                    // that instead; e.g. with category "A", chip "A" sets "" and chip "B" sets
                    // "B".
                    category = cat.equals(category) ? "" : cat;
                    a.refresh();
                }
            }));
        }
        chipScroll.addView(chips);
        root.addView(chipScroll, Ui.lpMW());

        countView = Ui.text(a, "", 13f, 0xFF6B7280, false);
        countView.setPadding(Ui.dp(a, 2), 0, 0, Ui.dp(a, 6));
        root.addView(countView);

        // Liste des produits
        ListView list = new ListView(a);
        list.setDivider(new ColorDrawable(0xFFE3E6EB));
        list.setDividerHeight(1);
        list.setBackground(Ui.bg(0xFFFFFFFF, Ui.dp(a, 12), 0xFFE3E6EB, Ui.dp(a, 1)));
        // The adapter always indexes the current items field, so notifyDataSetChanged() after
        // reload() is enough to show the new results.
        adapter = new BaseAdapter() {
            public int getCount() {
                return items.size();
            }

            public Object getItem(int i) {
                return items.get(i);
            }

            // The row id is the product id, but the click listener looks products up by position.
            public long getItemId(int i) {
                return items.get(i).id;
            }

            // The convert view is not reused, so each call builds a new row.
            public View getView(int i, View convert, ViewGroup parent) {
                Models.Product p = items.get(i);
                // The subtitle is the category (or "Sans catégorie"), then " · barcode" if the
                // barcode is non-null, a line break, the sale price, and the purchase price only
                // for owners; e.g. an empty category, a null barcode and no owner gives "Sans
                // catégorie\nVente : " plus the formatted price.
                String subtitle = (p.category != null && p.category.length() > 0 ? p.category : "Sans catégorie")
                        + (p.barcode != null ? " · " + p.barcode : "") + "\nVente : " + Fmt.money(p.price)
                        + (owner ? " · Achat : " + Fmt.money(p.cost) : "");
                // p.isLow() chooses both the icon and the colour of the row, and the same test
                // colours the stock figure below.
                LinearLayout row = Ui.row(a, p.isLow() ? "alert" : "box",
                        p.isLow() ? 0xFFB91C1C : 0xFF0B5CAD, p.name, subtitle, null, 0);
                // Stock et unité en colonne à droite.
                LinearLayout stockBox = Ui.vbox(a);
                stockBox.setGravity(Gravity.END);
                stockBox.addView(Ui.text(a, Fmt.qty(p.stock), 18f,
                        p.isLow() ? 0xFFB91C1C : 0xFF111827, true));
                stockBox.addView(Ui.text(a, p.unit != null && p.unit.length() > 0 ? p.unit : "en stock",
                        12f, 0xFF6B7280, false));
                row.addView(stockBox);
                // Setting the row to non-clickable and non-focusable lets taps reach the
                // ListView's onItemClick instead of being taken by the row.
                row.setClickable(false);
                row.setFocusable(false);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                details(items.get(position));
            }
        });
        // reload() runs here, after both the adapter and countView exist, so the list and the
        // count are filled on first display.
        reload();
        root.addView(list, Ui.margins(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1), a, 0, 0, 0, 12));
        return root;
    }

    private void reload() {
        // The current query, category and lowOnly are passed together, with 1000 as the last
        // argument.
        items = db.searchProducts(query, category, lowOnly, 1000);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (countView != null) {
            // The hint appears once the count reaches the same 1000 passed to searchProducts; e.g.
            // 1000 results show "1000 produit(s) (affinez la recherche)", while 999 show no hint.
            countView.setText(items.size() + " produit(s)" + (items.size() >= 1000 ? " (affinez la recherche)" : ""));
        }
    }

    private void scanStock() {
        a.openScanner("Scanner — Stock", false, new ScannerView.Listener() {
            public void onCode(String code) {
                // A known barcode opens the details dialog at once and needs no owner check. An
                // unknown barcode opens the editor on a new product whose barcode is already set,
                // but only after requireOwner.
                Models.Product p = db.findByBarcode(code);
                if (p != null) {
                    details(p);
                } else {
                    a.requireOwner(new Runnable() {
                        public void run() {
                            Models.Product np = new Models.Product();
                            np.barcode = code;
                            ProductEditor.edit(a, np, new ProductEditor.Saved() {
                                public void onSaved(Models.Product s) {
                                    a.refresh();
                                }
                            });
                        }
                    });
                }
            }

            public void onClosed() {
            }
        });
    }

    @Override
    public void onScan(String code) {
        // Géré via le callback du scanner.
    }

    /**
     * Builds and shows a dialog for one product. The purchase price and unit profit rows appear
     * only for owners; profit is price minus cost, e.g. 2.50 − 1.80 = 0.70.
     */
    private void details(final Models.Product p) {
        final boolean owner = App.get().owner;
        LinearLayout body = Ui.vbox(a);
        body.setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), Ui.dp(a, 8));
        addInfo(body, "Code-barres", p.barcode == null ? "—" : p.barcode);
        addInfo(body, "Catégorie", p.category == null || p.category.length() == 0 ? "—" : p.category);
        addInfo(body, "Prix de vente", Fmt.money(p.price));
        if (owner) {
            addInfo(body, "Prix d'achat", Fmt.money(p.cost));
            addInfo(body, "Bénéfice unitaire", Fmt.money(p.price - p.cost));
        }
        // The unit is appended after a space only when it is non-empty, e.g. stock 3 and unit "kg"
        // read "3 kg" as formatted by Fmt.qty.
        addInfo(body, "Stock", Fmt.qty(p.stock) + (p.unit != null && p.unit.length() > 0 ? " " + p.unit : ""));
        addInfo(body, "Seuil d'alerte", Fmt.qty(p.alert));
        // The red warning box appears only when p.isLow() is true, under the info rows and above
        // the buttons.
        if (p.isLow()) {
            TextView warn = Ui.text(a, "Stock faible : pensez à réapprovisionner.", 14f, 0xFFB91C1C, true);
            warn.setBackground(Ui.bg(0xFFFDECEC, Ui.dp(a, 8), 0, 0));
            warn.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8));
            body.addView(warn, Ui.margins(Ui.lpMW(), a, 0, 8, 0, 4));
        }

        // The click listeners are created before the dialog exists, so this one-slot array lets
        // them reach it later; holder[0] is set just before show().
        final AlertDialog[] holder = new AlertDialog[1];
        LinearLayout buttons = Ui.vbox(a);
        buttons.setPadding(0, Ui.dp(a, 12), 0, 0);
        LinearLayout row1 = Ui.hbox(a);
        row1.addView(Ui.button(a, "Mouvement", "swap", 0, new View.OnClickListener() {
            public void onClick(View v) {
                a.requireOwner(new Runnable() {
                    public void run() {
                        // The dismiss call sits inside the requireOwner callback, so the dialog
                        // closes only when that runnable actually runs.
                        holder[0].dismiss();
                        ProductEditor.move(a, p, new Runnable() {
                            public void run() {
                                a.refresh();
                            }
                        });
                    }
                });
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        row1.addView(Ui.space(a, 8, 1));
        row1.addView(Ui.button(a, "Modifier", "edit", 1, new View.OnClickListener() {
            public void onClick(View v) {
                a.requireOwner(new Runnable() {
                    public void run() {
                        holder[0].dismiss();
                        ProductEditor.edit(a, p, new ProductEditor.Saved() {
                            public void onSaved(Models.Product s) {
                                a.refresh();
                            }
                        });
                    }
                });
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        buttons.addView(row1, Ui.lpMW());

        LinearLayout row2 = Ui.hbox(a);
        row2.setPadding(0, Ui.dp(a, 8), 0, 0);
        // Historique is the only action here not wrapped in requireOwner, so anyone can open it.
        row2.addView(Ui.button(a, "Historique", "history", 4, new View.OnClickListener() {
            public void onClick(View v) {
                ProductEditor.history(a, p.id, "Historique — " + p.name);
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        row2.addView(Ui.space(a, 8, 1));
        row2.addView(Ui.button(a, "Supprimer", "trash", 2, new View.OnClickListener() {
            public void onClick(View v) {
                a.requireOwner(new Runnable() {
                    public void run() {
                        Ui.confirm(a, "Supprimer le produit",
                                "Supprimer « " + p.name + " » ? Les ventes passées restent dans l'historique.",
                                "Supprimer", new Runnable() {
                                    public void run() {
                                        // This runs only after both requireOwner and the
                                        // confirmation call their runnables; it then closes the
                                        // details dialog and calls a.refresh().
                                        db.deleteProduct(p.id);
                                        holder[0].dismiss();
                                        a.refresh();
                                    }
                                });
                    }
                });
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        buttons.addView(row2, Ui.lpMW());

        // The label button is added only for a non-null, non-empty barcode.
        if (p.barcode != null && p.barcode.length() > 0) {
            LinearLayout row3 = Ui.hbox(a);
            row3.setPadding(0, Ui.dp(a, 8), 0, 0);
            row3.addView(Ui.button(a, "Étiquette code-barres", "scan", 4, new View.OnClickListener() {
                public void onClick(View v) {
                    Label.show(a, p, null);
                }
            }), new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
            buttons.addView(row3, Ui.lpMW());
        }
        body.addView(buttons, Ui.lpMW());

        ScrollView sv = new ScrollView(a);
        sv.addView(body);
        // Fermer has a null listener, so AlertDialog's default behaviour just dismisses the
        // dialog.
        holder[0] = new AlertDialog.Builder(a).setTitle(p.name).setView(sv)
                .setPositiveButton("Fermer", null).create();
        holder[0].show();
    }

    /**
     * Appends one row with a grey label and a bold value, then a divider, so the last info row is
     * also followed by a line.
     */
    private void addInfo(LinearLayout parent, String label, String value) {
        LinearLayout r = Ui.hbox(a);
        r.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 6));
        r.addView(Ui.text(a, label, 14f, 0xFF6B7280, false), Ui.lpW(1));
        r.addView(Ui.text(a, value, 15f, 0xFF111827, true));
        parent.addView(r, Ui.lpMW());
        parent.addView(Ui.divider(a));
    }
}
