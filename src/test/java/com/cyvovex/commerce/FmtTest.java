/*
 * Money, quantity and date formats as the till uses them: the cart total written into a checkout
 * field and read back, the discount field read as an amount or a percent, euro cents after
 * App.loadCurrency, the Monday-based week of Period and the ASCII-only ESC/POS receipt.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FmtTest {

    @Test
    public void cartTotalRoundTripsThroughCheckoutFields() {
        App app = App.get();
        app.addToCart(Screens.product("Riz", 100000, 0, 10), 1.5);
        long total = app.cartTotal();
        assertEquals("1 500 FCFA", Fmt.money(total));
        assertEquals(total, Fmt.parseMoney(Fmt.moneyInput(total)));
        assertEquals(125050, Fmt.parseMoney(" 1 250,5 "));
        EditText disc = new EditText(app);
        disc.setText("douze");
        assertEquals(-1, CheckoutDialog.discountValue(disc, false, total));
        // 12,5 % of 1 500 is 187,5, rounded to whole francs.
        disc.setText("12,5");
        assertEquals(18800, CheckoutDialog.discountValue(disc, true, total));
        disc.setText("1,5x");
        assertEquals(-1, CheckoutDialog.discountValue(disc, true, total));
    }

    @Test
    public void euroShowsCents() {
        App.get().db.setSetting("currency", "EUR");
        App.get().loadCurrency();
        assertEquals("1 234,50 EUR", Fmt.money(123450));
    }

    @Test
    public void weekRunsMondayToMonday() {
        Period w = new Period(Period.WEEK);
        long now = System.currentTimeMillis();
        assertTrue(w.from <= now && now < w.to);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(w.from);
        assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(w.to, Fmt.addDays(w.from, 7));
    }

    @Test
    public void escPosReceiptDropsAccents() throws Exception {
        App app = App.get();
        app.db.setSetting("shop_name", "Épicerie Léa");
        app.addToCart(Screens.product("Crème", 50000, 0, 10), 1);
        long id = app.db.saveSale(new ArrayList<>(app.cart), 0, 0, 0, null, "Vendeur");
        String out = new String(new Receipt(app.db.getSale(id)).escPos(32), "US-ASCII");
        assertTrue(out, out.contains("Epicerie Lea") && out.contains("Creme")
                && out.contains("RESTE A PAYER") && out.contains("Credit"));
        assertFalse(out, out.contains("?"));
    }
}
