/*
 * Owner-only expense screen: an add button, a period bar, a summary with the total and
 * per-category subtotals, and a scrolling list where each expense can be deleted after
 * confirmation. The summary and the list both come from a single db.expenses call over period.from
 * to period.to. add() opens a form whose state lives in one-element arrays shared with its
 * listeners. Saving, deleting and changing the period each end with activity.refresh(), which is
 * how the totals and the list are rebuilt.
 */
package com.cyvovex.commerce;

import android.app.DatePickerDialog;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dépenses de la boutique : loyer, transport, électricité… Accessible au propriétaire
 * uniquement.
 *
 * Permet aussi de supprimer une dépense : elle est retirée de la liste et du total.
 */
public class ExpensesScreen extends Screen {

    /**
     * The first entry is the form's default choice, and the order sets the chip grid: three per
     * row, so nine names give three rows.
     */
    static final String[] CATEGORIES = {"Loyer", "Transport", "Électricité", "Eau",
            "Salaire", "Taxes / impôts", "Téléphone / internet", "Entretien", "Autre"};

    private final Period period = new Period(Period.MONTH);

    public ExpensesScreen(MainActivity activity) { super(activity); }

    @Override public String title() { return "Dépenses"; }
    @Override public String icon() { return "wallet"; }
    @Override public boolean ownerOnly() { return true; }

    @Override
    public View build() {
        LinearLayout root = Ui.vbox(activity);
        int pad = Ui.dp(activity, 12);
        // No bottom padding because the list below carries its own 12 dp bottom margin.
        root.setPadding(pad, pad, pad, 0);

        root.addView(Ui.button(activity, "Ajouter une dépense", "plus", 0, new View.OnClickListener() {
            public void onClick(View v) { add(); }
        }), new LinearLayout.LayoutParams(-1, Ui.dp(activity, 48)));

        root.addView(Ui.space(activity, 1, 10));
        root.addView(period.bar(activity, new Runnable() {
            public void run() { activity.refresh(); }
        }), Ui.lpMW());

        List<Models.Expense> list = db.expenses(period.from, period.to);
        // The total and subtotals are summed from the same list that is shown. LinkedHashMap keeps
        // categories in the order they first appear: Loyer 500, Transport 100, Loyer 200 gives a
        // total of 800, then Loyer 700 and Transport 100.
        long total = 0;
        Map<String, Long> byCat = new LinkedHashMap<String, Long>();
        for (Models.Expense e : list) {
            total += e.amount;
            // A category seen for the first time has no entry yet, so its subtotal starts from 0.
            Long cur = byCat.get(e.category);
            byCat.put(e.category, (cur == null ? 0 : cur) + e.amount);
        }

        // Résumé par catégorie.
        LinearLayout sum = Ui.card(activity);
        LinearLayout sr = Ui.hbox(activity);
        sr.addView(Ui.text(activity, period.label(), 13, 0xFF6B7280, false), Ui.lpW(1));
        sr.addView(Ui.text(activity, Fmt.money(total), 20, 0xFFB45309, true));
        sum.addView(sr);
        for (Map.Entry<String, Long> en : byCat.entrySet()) {
            LinearLayout r = Ui.hbox(activity);
            r.setPadding(0, Ui.dp(activity, 6), 0, 0);
            r.addView(Ui.text(activity, en.getKey(), 14, 0xFF111827, false), Ui.lpW(1));
            r.addView(Ui.text(activity, Fmt.money(en.getValue()), 14, 0xFF111827, true));
            sum.addView(r, Ui.lpMW());
        }
        root.addView(sum, Ui.margins(Ui.lpMW(), activity, 0, 10, 0, 10));

        // Liste détaillée.
        ScrollView sv = new ScrollView(activity);
        LinearLayout col = Ui.vbox(activity);
        col.setBackground(Ui.bg(0xFFFFFFFF, Ui.dp(activity, 12), 0xFFE3E6EB, Ui.dp(activity, 1)));
        if (list.isEmpty()) {
            col.addView(Ui.empty(activity, "wallet", "Aucune dépense sur cette période."));
        }
        for (final Models.Expense e : list) {
            // The note is appended to the date only when it is neither null nor empty.
            LinearLayout row = Ui.row(activity, "receipt", 0xFFB45309, e.category,
                    Fmt.date(e.created) + (e.note == null || e.note.length() == 0 ? "" : " · " + e.note),
                    Fmt.money(e.amount), 0xFF111827);
            row.addView(Ui.iconButton(activity, "trash", 0xFFB91C1C, 0xFFFFFFFF,
                    new View.OnClickListener() {
                public void onClick(View v) {
                    // Nothing is removed until the user confirms in the dialog.
                    Ui.confirm(activity, "Supprimer la dépense",
                            e.category + " — " + Fmt.money(e.amount) + " ?",
                            "Supprimer", new Runnable() {
                        public void run() {
                            db.deleteExpense(e.id);
                            // Refreshing after the delete drops the expense from the list and from
                            // both the total and its category subtotal.
                            activity.refresh();
                        }
                    });
                }
            }));
            col.addView(row, Ui.lpMW());
            col.addView(Ui.divider(activity));
        }
        sv.addView(col);
        // Height 0 with weight 1 makes the list take the height left under the summary and scroll
        // inside it.
        root.addView(sv, Ui.margins(new LinearLayout.LayoutParams(-1, 0, 1f),
                activity, 0, 0, 0, 12));
        return root;
    }

    /**
     * Local state is held in one-element arrays because the anonymous listeners can only capture
     * final variables but must change the chosen category and date.
     */
    private void add() {
        final String[] cat = {CATEGORIES[0]};
        final long[] when = {System.currentTimeMillis()};
        LinearLayout form = Ui.vbox(activity);
        final LinearLayout chips = Ui.vbox(activity);
        // The redraw routine is stored in an array so a chip's click handler can call it; each
        // redraw clears and rebuilds every chip, so only the current category appears selected.
        final Runnable[] draw = new Runnable[1];
        draw[0] = new Runnable() {
            public void run() {
                chips.removeAllViews();
                LinearLayout row = null;
                for (int i = 0; i < CATEGORIES.length; i++) {
                    // A new row starts at indices 0, 3 and 6, so row is never null when a chip is
                    // added.
                    if (i % 3 == 0) {
                        row = Ui.hbox(activity);
                        row.setPadding(0, 0, 0, Ui.dp(activity, 8));
                        chips.addView(row);
                    }
                    final String name = CATEGORIES[i];
                    row.addView(Ui.chip(activity, name, name.equals(cat[0]), new View.OnClickListener() {
                        public void onClick(View v) { cat[0] = name; draw[0].run(); }
                    }));
                }
            }
        };
        draw[0].run();
        form.addView(Ui.field(activity, "Catégorie", chips));

        final EditText amount = Ui.input(activity, "Montant", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        form.addView(Ui.field(activity, "Montant (" + Fmt.currency + ")", amount));

        final TextView date = Ui.text(activity, Fmt.date(when[0]), 16, 0xFF111827, true);
        date.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12));
        Ui.ripple(date, 0xFFFFFFFF, Ui.dp(activity, 10), 0xFFE3E6EB, Ui.dp(activity, 1));
        date.setCompoundDrawablesRelative(new Icons("calendar", 0xFF6B7280, Ui.dp(activity, 20)), null, null, null);
        date.setCompoundDrawablePadding(Ui.dp(activity, 10));
        date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(when[0]);
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int y, int m, int d) {
                        Calendar c = Calendar.getInstance();
                        // The picker's month is zero-based like Calendar's, so it is passed
                        // straight through; the time is set to noon on the chosen day.
                        c.set(y, m, d, 12, 0, 0);
                        when[0] = c.getTimeInMillis();
                        date.setText(Fmt.date(when[0]));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        form.addView(Ui.field(activity, "Date", date));

        final EditText note = Ui.input(activity, "Détail (facultatif)", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        form.addView(Ui.field(activity, "Note", note));

        Ui.form(activity, "Nouvelle dépense", form, "Enregistrer", new Ui.Validator() {
            public boolean onOk() {
                // Amounts that parse to zero or less are rejected with an error on the field and
                // false is returned before anything is saved. The note is trimmed before saving.
                long amt = Fmt.parseMoney(amount.getText().toString());
                if (amt <= 0) { amount.setError("Montant invalide"); return false; }
                db.addExpense(cat[0], amt, note.getText().toString().trim(), when[0]);
                Ui.toast(activity, "Dépense enregistrée");
                activity.refresh();
                return true;
            }
        });
    }
}
