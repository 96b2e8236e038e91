/*
 * Expenses as the owner enters them on the expenses tab: a zero amount kept in the form, and two
 * expenses of different categories summed for the period.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpensesScreenTest {

    @Test
    public void zeroAmountIsRefusedAndTwoExpensesMakeThePeriodTotal() {
        // Opened as owner, so the expenses tab is shown without asking for the PIN.
        MainActivity a = Screens.open(true, "expenses");
        Screens.click(Screens.page(a), "Ajouter une dépense");
        Dialog d = Screens.dialog();
        EditText amount = Screens.edits(Screens.of(d)).get(0);
        amount.setText("0");
        Screens.ok(d);
        // A zero amount keeps the dialog open and puts the error on the amount field.
        assertTrue(d.isShowing());
        assertEquals("Montant invalide", String.valueOf(amount.getError()));
        // "15000" becomes 1500000 and is saved under the default category, which the check below
        // shows is Loyer.
        amount.setText("15000");
        Screens.ok(d);

        Screens.click(Screens.page(a), "Ajouter une dépense");
        d = Screens.dialog();
        // Picks Transport before typing 5000, which is stored as 500000.
        Screens.click(Screens.of(d), "Transport");
        Screens.edits(Screens.of(d)).get(0).setText("5000");
        Screens.ok(d);

        String t = Screens.text(Screens.page(a));
        // The period total is 1500000 + 500000 = 2000000.
        assertTrue(t, t.contains("|" + Fmt.money(2000000) + "|"));
        assertTrue(t, t.contains("|Loyer|" + Fmt.money(1500000) + "|") && t.contains("|Transport|" + Fmt.money(500000) + "|"));
    }
}
