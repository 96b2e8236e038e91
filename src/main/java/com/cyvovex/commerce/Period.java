/*
 * Keeps a period kind and a half-open [from, to) range in milliseconds. For the preset kinds,
 * set() recomputes the range from the current time. bar() builds one chip per kind, and the custom
 * chip goes through two chained date dialogs before anything changes. onChange is called only
 * after the range has been updated.
 */
package com.cyvovex.commerce;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Calendar;

/** Période de travail (aujourd'hui / semaine / mois / plage) avec sélecteur. */
public class Period {
    /**
     * These values are also the indices of the chip labels in bar(), so the two orders must match.
     */
    public static final int TODAY = 0, WEEK = 1, MONTH = 2, CUSTOM = 3;

    public int kind = TODAY;
    /**
     * Exclusive end: TODAY spans the start of the day to the start of the next day.
     */
    public long from, to; // to exclu

    public Period(int kind) { set(kind); }

    /**
     * With CUSTOM only the kind changes and from and to are kept; a newly built Period(CUSTOM)
     * therefore keeps both at 0.
     */
    public void set(int kind) {
        this.kind = kind;
        // The time is read once so that both bounds come from the same instant.
        long now = System.currentTimeMillis();
        if (kind == WEEK) {
            from = Fmt.startOfWeek(now); to = Fmt.addDays(from, 7);
        } else if (kind == MONTH) {
            from = Fmt.startOfMonth(now); to = Fmt.addMonths(from, 1);
        } else if (kind == TODAY) {
            from = Fmt.startOfDay(now); to = Fmt.addDays(from, 1);
        }
        // CUSTOM garde from/to fixés par le sélecteur
    }

    public String label() {
        if (kind == TODAY) return "Aujourd'hui (" + Fmt.date(from) + ")";
        // The end is exclusive, so one day is subtracted to show the last day included: a week
        // starting on day X displays "au" X+6.
        if (kind == WEEK) return "Semaine du " + Fmt.date(from) + " au " + Fmt.date(Fmt.addDays(to, -1));
        if (kind == MONTH) return "Mois du " + Fmt.date(from) + " au " + Fmt.date(Fmt.addDays(to, -1));
        return "Du " + Fmt.date(from) + " au " + Fmt.date(Fmt.addDays(to, -1));
    }

    /** Barre de chips période ; onChange est appelé après chaque sélection. */
    public View bar(final MainActivity a, final Runnable onChange) {
        HorizontalScrollView sc = new HorizontalScrollView(a);
        sc.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.hbox(a);
        String[] names = {"Aujourd'hui", "Cette semaine", "Ce mois", "Personnalisée"};
        for (int i = 0; i < names.length; i++) {
            final int k = i;
            // The highlighted chip is the one whose index equals the current kind.
            row.addView(Ui.chip(a, names[i], kind == k, new View.OnClickListener() {
                public void onClick(View v) {
                    // The custom chip changes nothing by itself; onChange fires only after a valid
                    // end date is chosen.
                    if (k == CUSTOM) pickCustom(a, onChange);
                    else { set(k); onChange.run(); }
                }
            }));
        }
        sc.addView(row);
        return sc;
    }

    private void pickCustom(final MainActivity a, final Runnable onChange) {
        Calendar c0 = Calendar.getInstance();
        // The start dialog opens on the current custom start, or on the first day of the current
        // month.
        c0.setTimeInMillis(kind == CUSTOM ? from : Fmt.startOfMonth(System.currentTimeMillis()));
        DatePickerDialog d1 = new DatePickerDialog(a, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker p, int y, int m, int d) {
                // The chosen day at local midnight. The month is zero-based, as Calendar expects.
                Calendar s = Calendar.getInstance(); s.set(y, m, d, 0, 0, 0); s.set(Calendar.MILLISECOND, 0);
                final long start = s.getTimeInMillis();

                Calendar c1 = Calendar.getInstance();
                // The end dialog opens on the last included day of the existing custom range, or
                // on today.
                c1.setTimeInMillis(kind == CUSTOM ? Fmt.addDays(to, -1) : System.currentTimeMillis());
                DatePickerDialog d2 = new DatePickerDialog(a, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker p2, int y2, int m2, int d2i) {
                        Calendar e = Calendar.getInstance(); e.set(y2, m2, d2i, 0, 0, 0); e.set(Calendar.MILLISECOND, 0);
                        // One day is added to make the end exclusive. Start 3 March and end 3
                        // March give [3 March 00:00, 4 March 00:00), a one-day range that is
                        // accepted.
                        long end = Fmt.addDays(e.getTimeInMillis(), 1);
                        // Only an end day earlier than the start day reaches this branch; the
                        // period is left untouched and onChange is not called.
                        if (end <= start) { Ui.toast(a, "La date de fin doit être après la date de début"); return; }
                        kind = CUSTOM; from = start; to = end;
                        onChange.run();
                    }
                }, c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
                // The end dialog opens from inside the start callback, so the dates are picked in
                // order. Cancelling either dialog leaves the period unchanged.
                d2.setTitle("Date de fin"); d2.show();
            }
        }, c0.get(Calendar.YEAR), c0.get(Calendar.MONTH), c0.get(Calendar.DAY_OF_MONTH));
        d1.setTitle("Date de début"); d1.show();
    }
}
