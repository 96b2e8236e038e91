/*
 * Customers and their credit as the customers tab shows them: a new customer without a name kept
 * in the form, and a repayment lowering what a customer owes.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomersScreenTest {

    private final Db db = App.get().db;

    @Test
    public void customerWithoutNameIsRefused() {
        // Counts the customers before the attempt, so the test can show that nothing was saved.
        int before = db.customers(null, false).size();
        MainActivity a = Screens.open(false, "customers");
        Screens.click(Screens.page(a), "+ Client");
        Dialog d = Screens.dialog();
        Screens.ok(d);
        // After OK with an empty name, the dialog is still open instead of being closed.
        assertTrue(d.isShowing());
        assertEquals("Obligatoire", String.valueOf(Screens.edits(Screens.of(d)).get(0).getError()));
        assertEquals(before, db.customers(null, false).size());
    }

    @Test
    public void repaymentLowersTheDebt() {
        // Awa buys 2 × 50000 with nothing paid, so she owes 100000.
        Models.Customer awa = new Models.Customer();
        awa.name = "Awa";
        db.saveCustomer(awa);
        Screens.sale(Screens.product("Riz", 50000, 0, 10), 2, 0, awa.id);
        MainActivity a = Screens.open(false, "customers");
        Screens.click(Screens.page(a), "Awa");
        Screens.click(Screens.of(Screens.dialog()), "Remboursement");
        Dialog f = Screens.dialog();
        // "300" is read as 30000 in stored units, so the balance goes from 100000 to 70000.
        Screens.edits(Screens.of(f)).get(0).setText("300");
        Screens.ok(f);

        assertEquals(70000, db.getCustomer(awa.id).balance);
        // The dialog opened after the repayment shows the amount still to pay.
        assertNotNull(Screens.find(Screens.of(Screens.dialog()), "Reste à payer : " + Fmt.money(70000)));
    }
}
