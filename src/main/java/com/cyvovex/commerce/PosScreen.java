/*
 * Point-of-sale screen that pairs a filterable product grid with the current cart. On a wide
 * layout the cart sits in a side panel beside the grid. Otherwise a bottom bar shows the count and
 * total and opens the cart as a full-screen dialog. The cart itself lives in App.get().cart. Taps,
 * quantity pads, scans and line edits all change it and then call cartChanged(), which redraws
 * whichever cart views exist and the grid's in-cart badges. Checkout hands off to CheckoutDialog
 * and then shows the receipt for the saved sale.
 */
package com.cyvovex.commerce;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// ===========================================================================
// CAISSE — grille produits + panier (panneau latéral ou dialogue plein écran).
// ===========================================================================
public class PosScreen extends Screen {
    public PosScreen(MainActivity a) { super(a); }

    @Override public String title() { return "Caisse"; }
    @Override public String icon() { return "cart"; }

    /**
     * Search text and selected category are fields rather than view state, so they survive each
     * rebuild of the screen; an empty string means no filter.
     */
    private String q = "";
    private String cat = "";
    private List<Models.Product> products = new ArrayList<>();
    private ProductAdapter adapter;
    /**
     * Null on narrow layouts; cartChanged() uses that null to skip redrawing a side panel that
     * does not exist.
     */
    private LinearLayout cartPanel;          // panneau droit (grands écrans)
    private TextView cartBarCount, cartBarTotal;
    private Dialog cartDialog;
    /**
     * Only the most recent unknown code is kept; onClosed offers to create a product for it once
     * the scanner closes.
     */
    private String lastUnknown;              // dernier code inconnu scanné (caisse)

    @Override
    public View build() {
        // The wide flag decides the whole layout: a side-by-side row with a fixed-width cart
        // panel, or a column with the grid above a cart bar.
        boolean wide = Ui.isWide(a);
        View products = buildProductsPanel(wide);
        View root;
        if (wide) {
            LinearLayout row = Ui.hbox(a);
            row.setGravity(Gravity.TOP);
            row.addView(products, new LinearLayout.LayoutParams(0, -1, 1f));
            cartPanel = Ui.vbox(a);
            cartPanel.setBackgroundColor(0xFFFFFFFF);
            cartPanel.setElevation(Ui.dp(a, 3));
            // Panel width is 38% of the screen's pixel width, clamped between 320dp and 420dp;
            // e.g. 2000 px at density 2 gives 760 px, inside the 640–840 px range, so 760 is used.
            int w = Math.min(Ui.dp(a, 420), Math.max(Ui.dp(a, 320), a.getResources().getDisplayMetrics().widthPixels * 38 / 100));
            row.addView(cartPanel, new LinearLayout.LayoutParams(w, -1));
            fillCart(cartPanel);
            root = row;
        } else {
            // Cleared explicitly because a previous wide build may have left a panel reference
            // that must no longer be refilled.
            cartPanel = null; // panier accessible via barre + bouton (dialog plein écran)
            LinearLayout col = Ui.vbox(a);
            col.addView(products, new LinearLayout.LayoutParams(-1, 0, 1f));
            col.addView(cartBar(), Ui.lpMW());
            root = col;
        }
        return root;
    }

    // --- panneau produits ----------------------------------------------------
    private View buildProductsPanel(boolean wide) {
        LinearLayout box = Ui.vbox(a);
        box.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), 0);

        // recherche + bouton scanner
        LinearLayout search = Ui.hbox(a);
        EditText et = Ui.input(a, "Rechercher un produit (nom, code, catégorie)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The text is restored before the watcher is attached, so restoring it does not trigger an
        // extra reload.
        et.setText(q);
        et.setCompoundDrawablesRelative(new Icons("search", 0xFF6B7280, Ui.dp(a, 20)), null, null, null);
        et.setCompoundDrawablePadding(Ui.dp(a, 8));
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int b, int c) {}
            public void onTextChanged(CharSequence s, int start, int b, int c) {}
            // Every edit re-queries the database and refreshes the grid in place, without
            // rebuilding the screen.
            public void afterTextChanged(Editable s) {
                q = s.toString();
                reloadProducts();
            }
        });
        search.addView(et, Ui.lpW(1));
        search.addView(Ui.space(a, 8, 1));
        // On narrow layouts the scan button gets a null label, presumably icon-only, to save
        // width.
        search.addView(Ui.button(a, wide ? "Scanner" : null, "scan", 0, new View.OnClickListener() {
            public void onClick(View v) { startScan(); }
        }), new LinearLayout.LayoutParams(-2, Ui.dp(a, 46)));
        box.addView(search, Ui.lpMW());

        // chips catégories
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.hbox(a);
        chips.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
        // The "all" chip is selected exactly when no category is stored; clicking it clears cat
        // and calls a.refresh().
        chips.addView(Ui.chip(a, "Tous", cat.length() == 0, new View.OnClickListener() {
            public void onClick(View v) { cat = ""; a.refresh(); }
        }));
        // Selection state is read from cat only while the chips are built, so a chip click stores
        // the category and then calls a.refresh() rather than restyling chips itself.
        for (final String c : db.categories()) {
            chips.addView(Ui.chip(a, c, c.equals(cat), new View.OnClickListener() {
                public void onClick(View v) { cat = c; a.refresh(); }
            }));
        }
        hs.addView(chips);
        box.addView(hs, Ui.lpMW());

        // grille produits
        GridView grid = new GridView(a);
        int screenW = a.getResources().getConfiguration().screenWidthDp;
        // Column count comes from the width in dp, with a floor of 2; e.g. wide at 1200dp gives
        // (1200-96-400)/160 = 4, and narrow at 360dp gives 360/165 = 2.
        int cols;
        if (wide) {
            cols = Math.max(2, (screenW - 96 - 400) / 160);
        } else {
            cols = Math.max(2, screenW / 165);
        }
        grid.setNumColumns(cols);
        grid.setHorizontalSpacing(Ui.dp(a, 8));
        grid.setVerticalSpacing(Ui.dp(a, 8));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // A transparent selector removes the default highlight; the cards draw their own in-cart
        // state.
        grid.setSelector(new ColorDrawable(0));
        grid.setClipToPadding(false);
        grid.setPadding(0, 0, 0, Ui.dp(a, 12));
        adapter = new ProductAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                Models.Product pr = products.get(pos);
                // The setting defaults to "1", so the quantity pad is shown unless the setting is
                // stored as something else; otherwise one unit is added directly.
                if ("1".equals(db.getSetting("ask_qty", "1"))) {
                    askQuantity(pr);
                } else {
                    double total = App.get().addToCart(pr, 1);
                    // A toast warns when the value returned by addToCart exceeds the product's
                    // stock, but the item is still added.
                    if (total > pr.stock) Ui.toast(a, pr.name + " : stock insuffisant (" + Fmt.qty(pr.stock) + ")");
                    cartChanged();
                }
            }
        });
        // A long press always opens the quantity pad, whatever the ask_qty setting says, and
        // returning true consumes the event so no click follows.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                askQuantity(products.get(pos));
                return true;
            }
        });
        // The adapter is created first, so this reload also notifies it.
        reloadProducts();
        LinearLayout gridHolder = Ui.vbox(a);
        gridHolder.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1f));
        // The empty-state message replaces the grid only when there is no search text and no
        // category; a filter with no matches keeps the empty grid so the filter can be changed.
        if (products.isEmpty() && q.length() == 0 && cat.length() == 0) {
            gridHolder.removeAllViews();
            gridHolder.addView(Ui.empty(a, "box", "Aucun produit. Ajoutez vos produits dans l'onglet Stock (ou scannez un code-barres)."), Ui.lpMW());
        }
        box.addView(gridHolder, new LinearLayout.LayoutParams(-1, 0, 1f));
        return box;
    }

    /**
     * Replaces the list with a fresh query for the current q and cat; the grid's click handlers
     * index into this same list, so it must only change together with a notify.
     */
    private void reloadProducts() {
        products = db.searchProducts(q, cat, false, 300);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    // --- cartes produit ------------------------------------------------------
    static String initials(String name) {
        // Null or blank names give "?".
        if (name == null || name.trim().length() == 0) return "?";
        String[] parts = name.trim().split("\\s+");
        String i = parts[0].substring(0, 1);
        // With two or more words, the first letters of the first two are used when the second word
        // starts with a letter or digit; otherwise the first two letters of the first word. E.g.
        // "Pain complet" gives "PC", "Baguette" gives "BA", and "Eau -gazeuse" gives "EA".
        if (parts.length > 1 && Character.isLetterOrDigit(parts[1].charAt(0))) i += parts[1].substring(0, 1);
        else if (parts[0].length() > 1) i += parts[0].substring(1, 2);
        return i.toUpperCase(Locale.FRANCE);
    }

    /**
     * Maps a category to one of eight fixed colours by hashing its lowercase form, so differently
     * cased spellings share a colour; null maps to the first entry.
     */
    static int catColor(String cat) {
        int[] palette = {0xFF0B5CAD, 0xFF15803D, 0xFFB45309, 0xFF7C3AED, 0xFFBE185D, 0xFF0E7490, 0xFF4D7C0F, 0xFFB91C1C};
        int h = cat == null ? 0 : Math.abs(cat.toLowerCase(Locale.FRANCE).hashCode());
        return palette[h % palette.length];
    }

    /**
     * Returns the quantity of the first cart line for this product, or 0 when none is present; it
     * is used as the starting value of the quantity pad.
     */
    private double inCart(long productId) {
        for (Models.CartLine cl : App.get().cart) if (cl.productId == productId) return cl.qty;
        return 0;
    }

    private void askQuantity(final Models.Product p) {
        final double cur = inCart(p.id);
        // The quantity entered on the pad is passed to addToCart; cancelling leaves the cart
        // untouched.
        QtyPad.show(a, p, cur, new QtyPad.Result() {
            public void onQty(double qty) {
                App.get().addToCart(p, qty);
                cartChanged();
            }
            public void onCancel() {}
        });
    }

    // --- scanner (mode caisse) -----------------------------------------------
    private void startScan() {
        // Reset on each scanner session so a code from an earlier session is not offered again.
        lastUnknown = null;
        a.openScanner("Scanner — Caisse", true, new ScannerView.Listener() {
            public void onCode(String code) {
                final ScannerView sv = a.scanner();
                final Models.Product p = db.findByBarcode(code);
                // For an unknown code the scanner shows the code and resumes by itself after 1200
                // ms, so several items can be scanned in a row.
                if (p == null) {
                    lastUnknown = code;
                    if (sv != null) {
                        sv.showResult("Code inconnu : " + code, false);
                        sv.postDelayed(new Runnable() { public void run() { sv.resume(); } }, 1200);
                    }
                } else {
                    // For a known code, scanning pauses behind the quantity pad; both the confirm
                    // and cancel paths resume the scanner.
                    QtyPad.show(a, p, inCart(p.id), new QtyPad.Result() {
                        public void onQty(double qty) {
                            double total = App.get().addToCart(p, qty);
                            // The total is shown only when it differs from the quantity just
                            // entered; e.g. if addToCart returns 5 after entering 3, the line
                            // reads "name ×3 (total 5)".
                            String msg = p.name + "  ×" + Fmt.qty(qty) + (total != qty ? " (total " + Fmt.qty(total) + ")" : "");
                            msg += "\nPanier : " + Fmt.money(App.get().cartTotal());
                            if (total > p.stock) msg += "\nAttention : stock " + Fmt.qty(p.stock);
                            if (sv != null) { sv.showResult(msg, true); sv.resume(); }
                        }
                        // sv is captured when the code arrives and is checked for null before each
                        // use, since a.scanner() may return null.
                        public void onCancel() { if (sv != null) sv.resume(); }
                    });
                }
            }
            public void onClosed() {
                // Refreshes the screen once the scanner closes, because items may have been added
                // while the grid was hidden.
                a.refresh();
                if (lastUnknown != null) {
                    // The code is copied and the field cleared before the dialog opens, so a later
                    // close does not prompt for the same code again.
                    final String code = lastUnknown; lastUnknown = null;
                    Ui.confirm(a, "Produit inconnu", "Le code " + code + " n'existe pas encore. Créer la fiche produit ?", "Créer", new Runnable() {
                        // Creating the product goes through a.requireOwner first. The editor opens
                        // pre-filled with the scanned barcode, and the saved product is put in the
                        // cart with quantity 1.
                        public void run() { a.requireOwner(new Runnable() { public void run() {
                            Models.Product np = new Models.Product(); np.barcode = code;
                            ProductEditor.edit(a, np, new ProductEditor.Saved() { public void onSaved(Models.Product p) {
                                App.get().addToCart(p, 1); a.refresh();
                            }});
                        }}); }
                    });
                }
            }
        });
    }

    /**
     * Left empty: in this screen, codes are handled through the listener that startScan passes to
     * the scanner.
     */
    @Override
    public void onScan(String code) {}

    // --- panier --------------------------------------------------------------
    private void cartChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
        if (cartPanel != null) fillCart(cartPanel);
        // The dialog body is refilled only while the dialog is showing; its dismiss listener nulls
        // the body to stop further refills.
        if (cartDialogBody != null && cartDialog != null && cartDialog.isShowing()) fillCart(cartDialogBody);
        updateCartBar();
    }

    // barre panier (téléphones)
    private View cartBar() {
        LinearLayout bar = Ui.hbox(a);
        bar.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setElevation(Ui.dp(a, 6));
        LinearLayout left = Ui.vbox(a);
        cartBarCount = Ui.text(a, "", 13, 0xFF6B7280, false);
        cartBarTotal = Ui.text(a, "", 20, 0xFF111827, true);
        left.addView(cartBarCount); left.addView(cartBarTotal);
        Ui.ripple(left, 0xFFFFFFFF, Ui.dp(a, 8), 0, 0);
        left.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openCartDialog(); } });
        bar.addView(left, Ui.lpW(1));
        bar.addView(Ui.button(a, "Panier", "cart", 4, new View.OnClickListener() {
            public void onClick(View v) { openCartDialog(); }
        }), new LinearLayout.LayoutParams(-2, Ui.dp(a, 48)));
        bar.addView(Ui.space(a, 8, 1));
        bar.addView(Ui.button(a, "Encaisser", "money", 3, new View.OnClickListener() {
            public void onClick(View v) { checkout(); }
        }), new LinearLayout.LayoutParams(-2, Ui.dp(a, 48)));
        // Fills the two labels created above right away, so the bar is never shown blank.
        updateCartBar();
        return bar;
    }

    /**
     * Does nothing until cartBar() has created the labels. The count is the number of cart lines,
     * not the sum of quantities, followed by the sale's customer name.
     */
    private void updateCartBar() {
        if (cartBarTotal == null) return;
        int n = App.get().cart.size();
        cartBarCount.setText((n == 0 ? "Panier vide" : n + " article(s)") + " · " + App.get().saleCustomerName());
        cartBarTotal.setText(Fmt.money(App.get().cartTotal()));
    }

    private LinearLayout cartDialogBody;

    /**
     * A new dialog and body are built on each open. cartChanged() reaches the body through
     * cartDialogBody for as long as it is showing.
     */
    private void openCartDialog() {
        cartDialog = Ui.fullDialog(a);
        LinearLayout root = Ui.vbox(a);
        root.setBackgroundColor(0xFFF2F4F7);
        // header dialog
        LinearLayout head = Ui.hbox(a);
        head.setBackgroundColor(0xFF0B5CAD);
        head.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 8));
        head.addView(Ui.iconButton(a, "back", 0xFFFFFFFF, 0xFF0B5CAD, new View.OnClickListener() {
            public void onClick(View v) { cartDialog.dismiss(); }
        }));
        TextView tt = Ui.text(a, "Panier", 19, 0xFFFFFFFF, true);
        tt.setPadding(Ui.dp(a, 8), 0, 0, 0);
        head.addView(tt, Ui.lpW(1));
        root.addView(head, Ui.lpMW());
        cartDialogBody = Ui.vbox(a);
        cartDialogBody.setBackgroundColor(0xFFFFFFFF);
        root.addView(cartDialogBody, new LinearLayout.LayoutParams(-1, 0, 1f));
        fillCart(cartDialogBody);
        cartDialog.setContentView(root);
        cartDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // On dismiss the body reference is dropped, and the grid and bar are refreshed so they
            // reflect edits made inside the dialog.
            public void onDismiss(DialogInterface d) { cartDialogBody = null; if (adapter != null) adapter.notifyDataSetChanged(); updateCartBar(); }
        });
        cartDialog.show();
    }

    /**
     * Rebuilds the whole cart view from scratch on every call. The same method fills both the wide
     * side panel and the dialog body, so any change to the layout here applies to both.
     */
    private void fillCart(LinearLayout box) {
        box.removeAllViews();
        List<Models.CartLine> cart = App.get().cart;
        // en-tête
        LinearLayout h = Ui.hbox(a);
        h.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 4));
        TextView tt = Ui.text(a, "Panier (" + cart.size() + ")", 17, 0xFF111827, true);
        h.addView(tt, Ui.lpW(1));
        if (!cart.isEmpty()) {
            h.addView(Ui.iconButton(a, "trash", 0xFFB91C1C, 0xFFFFFFFF, new View.OnClickListener() {
                public void onClick(View v) {
                    // Clearing the cart asks for confirmation first; it empties the shared cart
                    // list and then redraws through cartChanged().
                    Ui.confirm(a, "Vider le panier", "Retirer tous les articles du panier ?", "Vider", new Runnable() {
                        public void run() { App.get().cart.clear(); cartChanged(); }
                    });
                }
            }));
        }
        box.addView(h, Ui.lpMW());
        // lignes
        ScrollView sc = new ScrollView(a);
        LinearLayout list = Ui.vbox(a);
        if (cart.isEmpty()) list.addView(Ui.empty(a, "cart", "Touchez un produit ou scannez un code-barres pour l'ajouter."));
        // Each line captures its CartLine object, so the +/- buttons and the quantity tap modify
        // that object directly.
        for (final Models.CartLine cl : cart) {
            LinearLayout row = Ui.vbox(a);
            row.setPadding(Ui.dp(a, 16), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
            LinearLayout top = Ui.hbox(a);
            top.addView(Ui.ellipsize(Ui.text(a, cl.name, 15, 0xFF111827, true), 2), Ui.lpW(1));
            top.addView(Ui.text(a, Fmt.money(cl.lineTotal()), 15, 0xFF111827, true));
            row.addView(top);
            LinearLayout bot = Ui.hbox(a);
            bot.setPadding(0, Ui.dp(a, 6), 0, 0);
            bot.addView(Ui.text(a, Fmt.money(cl.price) + " / u", 13, 0xFF6B7280, false), Ui.lpW(1));
            // contrôles quantité
            bot.addView(Ui.iconButton(a, "minus", 0xFF0B5CAD, 0xFFE6F0FA, new View.OnClickListener() {
                public void onClick(View v) {
                    // Subtracts one and rounds to three decimals to drop floating-point noise;
                    // e.g. 2.3 - 1 = 1.2999999999999998 becomes 1.3. A result of 0 or below
                    // removes the line, so 0.5 goes from -0.5 to removed.
                    cl.qty = Math.round((cl.qty - 1) * 1000.0) / 1000.0;
                    if (cl.qty <= 0) App.get().cart.remove(cl);
                    cartChanged();
                }
            }));
            TextView qv = Ui.text(a, Fmt.qty(cl.qty), 17, 0xFF111827, true);
            qv.setGravity(Gravity.CENTER);
            qv.setMinWidth(Ui.dp(a, 52));
            Ui.ripple(qv, 0xFFFFFFFF, Ui.dp(a, 8), 0xFFE3E6EB, Ui.dp(a, 1));
            qv.setPadding(Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8));
            // Tapping the quantity opens the full editor, where fractional quantities and the unit
            // price can be set.
            qv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { editLine(cl); }
            });
            LinearLayout.LayoutParams pq = new LinearLayout.LayoutParams(-2, -2);
            pq.setMargins(Ui.dp(a, 6), 0, Ui.dp(a, 6), 0);
            bot.addView(qv, pq);
            bot.addView(Ui.iconButton(a, "plus", 0xFF0B5CAD, 0xFFE6F0FA, new View.OnClickListener() {
                public void onClick(View v) {
                    // Adds one with the same three-decimal rounding; there is no upper bound, and
                    // exceeding stock only adds the warning below.
                    cl.qty = Math.round((cl.qty + 1) * 1000.0) / 1000.0;
                    cartChanged();
                }
            }));
            row.addView(bot);
            // alerte stock
            if (cl.qty > cl.stock) {
                TextView warn = Ui.text(a, "Stock disponible : " + Fmt.qty(cl.stock), 12, 0xFFB91C1C, true);
                warn.setPadding(0, Ui.dp(a, 4), 0, 0);
                row.addView(warn);
            }
            list.addView(row, Ui.lpMW());
            list.addView(Ui.divider(a));
        }
        sc.addView(list);
        box.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f));
        // pied : client + total + actions
        LinearLayout foot = Ui.vbox(a);
        foot.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 16), Ui.dp(a, 16));
        foot.setBackgroundColor(0xFFF8FAFC);
        foot.addView(customerRow(), Ui.margins(Ui.lpMW(), a, 0, 0, 0, 10));
        LinearLayout tr = Ui.hbox(a);
        tr.addView(Ui.text(a, "Total", 18, 0xFF111827, true), Ui.lpW(1));
        tr.addView(Ui.text(a, Fmt.money(App.get().cartTotal()), 24, 0xFF0B5CAD, true));
        foot.addView(tr);
        foot.addView(Ui.space(a, 1, 12));
        LinearLayout actions = Ui.hbox(a);
        actions.addView(Ui.button(a, "Scanner", "scan", 1, new View.OnClickListener() {
            public void onClick(View v) {
                // The cart dialog is closed before the scanner opens; in the side-panel layout
                // there is no dialog and the scan starts directly.
                if (cartDialog != null && cartDialog.isShowing()) cartDialog.dismiss();
                startScan();
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 52), 1f));
        actions.addView(Ui.space(a, 10, 1));
        actions.addView(Ui.button(a, "Encaisser", "money", 3, new View.OnClickListener() {
            public void onClick(View v) { checkout(); }
        }), new LinearLayout.LayoutParams(0, Ui.dp(a, 52), 1.4f));
        foot.addView(actions, Ui.lpMW());
        box.addView(foot, Ui.lpMW());
    }

    /**
     * Builds the customer selector for the sale. A walk-in (anonymous) customer gets neutral
     * styling and a chosen customer gets highlighted styling.
     */
    private View customerRow() {
        LinearLayout r = Ui.hbox(a);
        boolean anon = App.get().isWalkIn(App.get().saleCustomer);
        Ui.ripple(r, anon ? 0xFFFFFFFF : 0xFFE6F0FA, Ui.dp(a, 10), anon ? 0xFFE3E6EB : 0xFF0B5CAD, Ui.dp(a, 1));
        r.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8));
        r.addView(Ui.icon(a, "user", anon ? 0xFF6B7280 : 0xFF0B5CAD, 20));
        r.addView(Ui.space(a, 8, 1));
        LinearLayout col = Ui.vbox(a);
        col.addView(Ui.text(a, "Client", 11, 0xFF6B7280, false));
        col.addView(Ui.ellipsize(Ui.text(a, App.get().saleCustomerName(), 15, 0xFF111827, true), 1));
        r.addView(col, Ui.lpW(1));
        r.addView(Ui.text(a, "Changer", 14, 0xFF0B5CAD, true));
        r.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CustomerPicker.pick(a, new CustomerPicker.Picked() {
                    // A walk-in choice is stored as null instead of the picked object, so App's
                    // walk-in check and name lookup see the anonymous case the same way.
                    public void onPicked(Models.Customer c) { App.get().saleCustomer = App.get().isWalkIn(c) ? null : c; cartChanged(); }
                });
            }
        });
        return r;
    }

    private void editLine(final Models.CartLine cl) {
        // modifier quantité (et prix unitaire) via dialogue compact
        LinearLayout col = Ui.vbox(a);
        final EditText eq = Ui.input(a, "Quantité", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The quantity text is rewritten with a dot as the decimal separator before it is placed
        // in the decimal input field.
        eq.setText(Fmt.qty(cl.qty).replace(',', '.'));
        eq.selectAll();
        col.addView(Ui.field(a, "Quantité", eq));
        final EditText ep = Ui.input(a, "Prix unitaire", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ep.setText(Fmt.moneyInput(cl.price));
        col.addView(Ui.field(a, "Prix unitaire (" + Fmt.currency + ")", ep));
        col.addView(Ui.text(a, "Modifier le prix ici ne change que cette vente.", 12, 0xFF6B7280, false));
        Ui.form(a, cl.name, col, "Valider", new Ui.Validator() {
            public boolean onOk() {
                double qty = Fmt.parseQty(eq.getText().toString());
                // NaN from an unparseable entry and negative quantities are rejected by setting an
                // error on the field and returning false.
                if (Double.isNaN(qty) || qty < 0) { eq.setError("Quantité invalide"); return false; }
                long prix = Fmt.parseMoney(ep.getText().toString());
                if (prix < 0) { ep.setError("Prix invalide"); return false; }
                // A quantity of 0 removes the line instead of keeping an empty one. Otherwise
                // quantity and price are written to this CartLine only, and the product record is
                // left alone, as the hint text says.
                if (qty == 0) App.get().cart.remove(cl); else { cl.qty = qty; cl.price = prix; }
                cartChanged();
                return true;
            }
        });
        // Focus goes to the quantity field, which was fully selected above, so typing replaces the
        // value.
        eq.requestFocus();
    }

    // --- encaissement --------------------------------------------------------
    private void checkout() {
        // An empty cart never reaches the checkout dialog; a toast is shown instead.
        if (App.get().cart.isEmpty()) { Ui.toast(a, "Le panier est vide"); return; }
        CheckoutDialog.show(a, new CheckoutDialog.Done() {
            // After the sale is saved, the cart dialog is closed if open, the screen is refreshed
            // and the receipt for the new sale id is shown.
            public void onSaleSaved(long saleId) {
                if (cartDialog != null && cartDialog.isShowing()) cartDialog.dismiss();
                a.refresh();
                ReceiptDialog.show(a, saleId);
            }
        });
    }

    // --- adaptateur grille ---------------------------------------------------
    private class ProductAdapter extends BaseAdapter {
        public int getCount() { return products.size(); }
        public Object getItem(int i) { return products.get(i); }
        public long getItemId(int i) { return products.get(i).id; }
        /**
         * A new card is built on every call and the recycled convert view is ignored.
         */
        public View getView(int pos, View convert, ViewGroup parent) {
            Models.Product p = products.get(pos);
            double qtyInCart = 0;
            // Scans the whole cart for each card and keeps the quantity of the last matching line;
            // 0 means the product is not in the cart.
            for (Models.CartLine cl : App.get().cart) if (cl.productId == p.id) qtyInCart = cl.qty;

            LinearLayout card = Ui.vbox(a);
            // fond selon présence au panier / stock bas
            if (qtyInCart > 0) card.setBackground(Ui.bg(0xFFE6F0FA, Ui.dp(a, 14), 0xFF0B5CAD, Ui.dp(a, 2)));
            else card.setBackground(Ui.bg(0xFFFFFFFF, Ui.dp(a, 14), p.isLow() ? 0xFFF5C2C2 : 0xFFE3E6EB, Ui.dp(a, 1)));
            card.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12));

            // ligne du haut : avatar initiales + quantité au panier
            LinearLayout top = Ui.hbox(a);
            int col = catColor(p.category);
            TextView badge = Ui.text(a, initials(p.name), 14, col, true);
            badge.setGravity(Gravity.CENTER);
            // Keeps the category colour's RGB and sets alpha to 0x1F, so the badge tile is a faint
            // tint of its own text colour.
            badge.setBackground(Ui.bg((col & 0x00FFFFFF) | 0x1F000000, Ui.dp(a, 10), 0, 0));
            top.addView(badge, new LinearLayout.LayoutParams(Ui.dp(a, 38), Ui.dp(a, 38)));
            top.addView(Ui.flex(a));
            if (qtyInCart > 0) {
                TextView qbadge = Ui.text(a, "×" + Fmt.qty(qtyInCart), 13, 0xFFFFFFFF, true);
                qbadge.setBackground(Ui.bg(0xFF0B5CAD, Ui.dp(a, 10), 0, 0));
                qbadge.setPadding(Ui.dp(a, 8), Ui.dp(a, 2), Ui.dp(a, 8), Ui.dp(a, 2));
                top.addView(qbadge);
            }
            card.addView(top, Ui.lpMW());

            TextView nm = Ui.ellipsize(Ui.text(a, p.name, 15, 0xFF111827, true), 2);
            // Two minimum lines keep cards the same height whether the name is short or wraps.
            nm.setMinLines(2);
            nm.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 2));
            card.addView(nm);
            TextView pr = Ui.text(a, Fmt.money(p.price), 17, 0xFF0B5CAD, true);
            pr.setSingleLine(true);
            card.addView(pr);
            // The unit is added only when it is non-null and non-empty; with unit "kg" the text is
            // the formatted quantity followed by " kg en stock".
            String stock = Fmt.qty(p.stock) + (p.unit != null && p.unit.length() > 0 ? " " + p.unit : "") + " en stock";
            TextView st = Ui.text(a, stock, 12, p.isLow() ? 0xFFB91C1C : 0xFF6B7280, p.isLow());
            st.setSingleLine(true);
            st.setPadding(0, Ui.dp(a, 4), 0, 0);
            card.addView(st);
            return card;
        }
    }
}
