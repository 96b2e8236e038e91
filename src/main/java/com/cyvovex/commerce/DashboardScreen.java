/*
 * Builds the dashboard as one scrolling column: a period bar, summary cards, a seven-day revenue
 * chart, a low-stock card and ranked product lists. The summary cards and the rankings come from
 * db.stats and db.topProducts over period.from to period.to, while the chart and the low-stock
 * card do not use the period. The owner flag from App decides whether profit, expense and
 * purchase-cost figures are added; when it is false a note explains what is hidden. build() sets
 * the compact field before grid() and kpi() read it, so those helpers depend on being called from
 * build().
 */
package com.cyvovex.commerce;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Tableau de bord : KPI, graphique des ventes, stock faible, produits les plus vendus. */
public class DashboardScreen extends Screen {

    /**
     * Shared by the period bar, the range label and every period-based query in build(), so all of
     * them use the same from/to bounds.
     */
    private final Period period = new Period(Period.TODAY);
    /**
     * Recomputed at the start of each build() and read by grid() and kpi() to shrink margins,
     * paddings, icon and text sizes on small screens.
     */
    private boolean compact;

    public DashboardScreen(MainActivity activity) { super(activity); }

    @Override public String title() { return "Tableau de bord"; }
    @Override public String icon() { return "dashboard"; }

    @Override
    public View build() {
        boolean owner = App.get().owner;
        boolean wide = Ui.isWide(activity);
        compact = Ui.isCompact(activity);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = Ui.vbox(activity);
        int pad = Ui.dp(activity, 12);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);

        // Choosing a period only asks the activity to refresh; that is how the new bounds reach
        // the queries below.
        root.addView(period.bar(activity, new Runnable() {
            public void run() { activity.refresh(); }
        }), Ui.lpMW());
        TextView range = Ui.text(activity, period.label(), 13, 0xFF6B7280, false);
        range.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 8), 0, Ui.dp(activity, 8));
        root.addView(range);

        // One stats call feeds every card, so all figures cover the same range.
        Models.Stats s = db.stats(period.from, period.to);

        // --- KPI ---
        List<View> kpis = new ArrayList<View>();
        // The discount part of the hint appears only when discounts are positive; with 3 sales and
        // no discount the hint reads just "3 vente(s)".
        kpis.add(kpi("Chiffre d'affaires", Fmt.money(s.revenue),
                s.salesCount + " vente(s)" + (s.discounts > 0 ? " · remises " + Fmt.money(s.discounts) : ""),
                "trending", 0xFF0B5CAD, 0xFFE6F0FA, false));
        kpis.add(kpi("Argent encaissé", Fmt.money(s.cashIn),
                "Ventes " + Fmt.money(s.cashFromSales) + " + remb. " + Fmt.money(s.creditRepayments),
                "money", 0xFF15803D, 0xFFE7F6EC, false));
        if (owner) {
            // Only this card passes hl = true, and its colours follow the sign: a loss gives red
            // text and a red border, a profit or zero gives green.
            kpis.add(kpi("Bénéfice net réel", Fmt.money(s.netProfit),
                    "Marge " + Fmt.money(s.grossProfit) + " − dépenses " + Fmt.money(s.expenses),
                    "wallet", s.netProfit >= 0 ? 0xFF15803D : 0xFFB91C1C,
                    s.netProfit >= 0 ? 0xFFE7F6EC : 0xFFFDECEC, true));
            kpis.add(kpi("Dépenses", Fmt.money(s.expenses),
                    "Loyer, transport, électricité…", "receipt", 0xFFB45309, 0xFFFEF3E2, false));
        }
        kpis.add(kpi("Crédits clients en cours", Fmt.money(s.creditsOutstanding),
                "Nouveaux crédits sur la période : " + Fmt.money(s.newCredit),
                "users", 0xFFB91C1C, 0xFFFDECEC, false));
        if (owner) {
            kpis.add(kpi("Valeur du stock", Fmt.money(s.stockValueCost),
                    "Au prix d'achat · au prix de vente : " + Fmt.money(s.stockValuePrice),
                    "box", 0xFF0B5CAD, 0xFFE6F0FA, false));
        } else {
            // The cashier sees the stock valued at selling price only, with a product count
            // instead of the purchase-cost value.
            kpis.add(kpi("Valeur du stock (vente)", Fmt.money(s.stockValuePrice),
                    s.productCount + " produit(s)", "box", 0xFF0B5CAD, 0xFFE6F0FA, false));
        }
        int sw = activity.getResources().getConfiguration().screenWidthDp;
        // Columns follow the screen width in dp: 1200 gives 4, 800 gives 3, 400 gives 2, 300 gives
        // 1. An owner has 6 cards, so at 800 dp that is two full rows; a cashier has 4, giving one
        // full row and a row with one card and two blank fillers.
        grid(root, kpis, sw >= 1100 ? 4 : sw >= 720 ? 3 : sw >= 330 ? 2 : 1);
        if (!owner) {
            TextView note = Ui.text(activity, "Mode Caissier : bénéfices, dépenses et prix d'achat sont masqués. "
                    + "Touchez « Caissier » en haut pour saisir le code PIN.", 13, 0xFF6B7280, false);
            note.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 8));
            root.addView(note);
        }

        // --- Graphique 7 jours ---
        LinearLayout chartCard = Ui.card(activity);
        chartCard.addView(Ui.text(activity, "Ventes des 7 derniers jours", 16, 0xFF111827, true));
        // Midnight today minus six days, so the seven bars end with today; the labels are built
        // from the same start so label i names the day of bar i.
        long start = Fmt.addDays(Fmt.startOfDay(System.currentTimeMillis()), -6);
        long[] in = db.dailyRevenue(start, 7);
        String[] labels = new String[7];
        for (int i = 0; i < 7; i++) labels[i] = Fmt.dayShort(Fmt.addDays(start, i));
        chartCard.addView(new BarChartView(activity, in, labels), Ui.margins(Ui.lpMW(),
                activity, 0, 10, 0, 0));
        root.addView(chartCard, Ui.margins(Ui.lpMW(), activity, 0, 6, 0, 6));

        // --- Stock faible ---
        List<Models.Product> low = db.searchProducts(null, null, true, 50);
        LinearLayout lowCard = Ui.card(activity);
        LinearLayout lowHead = Ui.hbox(activity);
        // The badge and header turn green when the list is empty and red otherwise; the header
        // count is the size of the whole returned list.
        lowHead.addView(Ui.iconBadge(activity, "alert",
                low.isEmpty() ? 0xFF15803D : 0xFFB91C1C, low.isEmpty() ? 0xFFE7F6EC : 0xFFFDECEC, 36));
        lowHead.addView(Ui.space(activity, 10, 1));
        lowHead.addView(Ui.text(activity, low.isEmpty() ? "Aucun produit en stock faible"
                : low.size() + " produit(s) en stock faible", 16, low.isEmpty() ? 0xFF15803D : 0xFFB91C1C, true), Ui.lpW(1));
        lowCard.addView(lowHead);
        int shown = 0;
        for (final Models.Product p : low) {
            // The post-increment lets the first eight products through and breaks on the ninth, so
            // the card lists at most eight rows even when the header counts more.
            if (shown++ >= 8) break;
            LinearLayout lr = Ui.hbox(activity);
            lr.setPadding(0, Ui.dp(activity, 8), 0, 0);
            TextView nm = Ui.text(activity, p.name, 14, 0xFF111827, false);
            lr.addView(Ui.ellipsize(nm, 1), Ui.lpW(1));
            lr.addView(Ui.badge(activity, Fmt.qty(p.stock) + " / seuil " + Fmt.qty(p.alert),
                    0xFFB91C1C, 0xFFFDECEC));
            lowCard.addView(lr, Ui.lpMW());
        }
        // The shortcut to the stock screen is added only when there is something to show.
        if (!low.isEmpty()) {
            View go = Ui.button(activity, "Voir le stock", "box", 4, new View.OnClickListener() {
                public void onClick(View v) { activity.navigate("stock"); }
            });
            lowCard.addView(go, Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(activity, 44)),
                    activity, 0, 12, 0, 0));
        }
        root.addView(lowCard, Ui.margins(Ui.lpMW(), activity, 0, 6, 0, 6));

        // --- Top produits ---
        List<View> tops = new ArrayList<View>();
        // The rankings share the period bounds, and the second card's byProfit flag switches its
        // right-hand column to profit.
        tops.add(topCard("Produits les plus vendus", db.topProducts(period.from, period.to, false, 10), false));
        if (owner) {
            tops.add(topCard("Produits les plus rentables", db.topProducts(period.from, period.to, true, 10), true));
        }
        // Two columns only for a wide screen and an owner, since a cashier gets a single ranking
        // card.
        grid(root, tops, wide && owner ? 2 : 1);
        return scroll;
    }

    /**
     * Lays items out left to right in rows of cols cells. Each cell has width 0 and weight 1, so
     * cells share the row equally; missing cells are filled with empty views to keep that width.
     * With 5 items and 2 columns the rows are [0,1], [2,3], [4, blank]. The outer edges get no
     * side margin so rows line up with the cards around them.
     */
    private void grid(LinearLayout root, List<View> items, int cols) {
        for (int i = 0; i < items.size(); i += cols) {
            LinearLayout row = Ui.hbox(activity);
            row.setGravity(Gravity.TOP);
            // Baseline alignment is turned off so cards with different text sizes sit at the top
            // instead of being shifted to match baselines.
            row.setBaselineAligned(false);
            for (int c = 0; c < cols; c++) {
                // Height -1 makes every card in a row stretch to the tallest one.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
                int m = compact ? 4 : 6;
                lp.setMargins(c == 0 ? 0 : Ui.dp(activity, m), Ui.dp(activity, m),
                        c == cols - 1 ? 0 : Ui.dp(activity, m), Ui.dp(activity, m));
                if (i + c < items.size()) row.addView(items.get(i + c), lp);
                else row.addView(new View(activity), lp);
            }
            root.addView(row, Ui.lpMW());
        }
    }

    /**
     * hl swaps the plain card for a tinted background with a 2 dp coloured border, draws the icon
     * on white, and colours the value instead of leaving it dark grey.
     */
    private View kpi(String label, String value, String hint, String icon, int color, int bg, boolean hl) {
        LinearLayout card = Ui.card(activity);
        if (compact) card.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12));
        if (hl) card.setBackground(Ui.bg(bg, Ui.dp(activity, 12), color, Ui.dp(activity, 2)));
        LinearLayout head = Ui.hbox(activity);
        head.addView(Ui.iconBadge(activity, icon, color, hl ? 0xFFFFFFFF : bg, compact ? 30 : 36));
        head.addView(Ui.space(activity, compact ? 8 : 10, 1));
        head.addView(Ui.ellipsize(Ui.text(activity, label, compact ? 12 : 14, 0xFF6B7280, true), 2), Ui.lpW(1));
        card.addView(head);
        TextView v = Ui.text(activity, value, compact ? 17 : 22, hl ? color : 0xFF111827, true);
        // The amount stays on one line and is cut with an ellipsis, so a long figure never makes
        // one card taller than its neighbours.
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        v.setPadding(0, Ui.dp(activity, compact ? 8 : 10), 0, Ui.dp(activity, 2));
        card.addView(v);
        card.addView(Ui.ellipsize(Ui.text(activity, hint, compact ? 11 : 12, 0xFF6B7280, false), 3));
        return card;
    }

    /**
     * Rows are ranked from 1 in the order of the list. The right column shows profit, green or red
     * by sign, when byProfit is set, and the sold quantity otherwise. An empty list shows only the
     * title and a message.
     */
    private View topCard(String title, List<Models.TopProduct> list, boolean byProfit) {
        LinearLayout card = Ui.card(activity);
        card.addView(Ui.text(activity, title, 16, 0xFF111827, true));
        if (list.isEmpty()) {
            TextView empty = Ui.text(activity, "Aucune vente sur la période.", 14, 0xFF6B7280, false);
            empty.setPadding(0, Ui.dp(activity, 10), 0, 0);
            card.addView(empty);
        }
        int i = 1;
        for (Models.TopProduct t : list) {
            LinearLayout row = Ui.hbox(activity);
            row.setPadding(0, Ui.dp(activity, 10), 0, 0);
            TextView rank = Ui.text(activity, String.valueOf(i++), 13, 0xFF0B5CAD, true);
            rank.setGravity(Gravity.CENTER);
            rank.setBackground(Ui.bg(0xFFE6F0FA, Ui.dp(activity, 12), 0, 0));
            row.addView(rank, new LinearLayout.LayoutParams(Ui.dp(activity, 24), Ui.dp(activity, 24)));
            row.addView(Ui.space(activity, 10, 1));
            LinearLayout info = Ui.vbox(activity);
            info.addView(Ui.ellipsize(Ui.text(activity, t.name, 14, 0xFF111827, true), 1));
            info.addView(Ui.text(activity, Fmt.qty(t.qty) + " vendu(s) · CA " + Fmt.money(t.revenue),
                    12, 0xFF6B7280, false));
            row.addView(info, Ui.lpW(1));
            if (byProfit) {
                row.addView(Ui.text(activity, Fmt.money(t.profit), 14, t.profit >= 0 ? 0xFF15803D : 0xFFB91C1C, true));
            } else {
                row.addView(Ui.text(activity, "×" + Fmt.qty(t.qty), 14, 0xFF111827, true));
            }
            card.addView(row, Ui.lpMW());
        }
        return card;
    }
}
