/*
 * The owner's dashboard after a sale of the day: its turnover and its margin over purchase cost.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardScreenTest {

    @Test
    public void dayShowsTurnoverAndMarginOfASale() {
        Screens.sale(Screens.product("Riz", 40000, 25000, 10), 3, 120000, null);
        String t = Screens.text(Screens.page(Screens.open(true, "dashboard")));
        assertTrue(t, t.contains("Chiffre d'affaires|" + Fmt.money(120000) + "|1 vente(s)|"));
        assertTrue(t, t.contains("Marge " + Fmt.money(45000) + " − dépenses " + Fmt.money(0) + "|"));
    }
}
