/*
 * Plain in-memory data holders with public mutable fields and no validation. Money amounts and
 * timestamps are longs, while stock and quantities are doubles so fractional units are possible.
 * Only Product, Sale and CartLine add small derived helpers.
 */
package com.cyvovex.commerce;

import java.util.ArrayList;
import java.util.List;

/** Conteneurs de données en mémoire. */
public final class Models {
    /**
     * Namespace only; it cannot be instantiated.
     */
    private Models() {}

    public static class Product {
        public long id;
        /**
         * name and category default to empty strings, while barcode and unit start out null.
         */
        public String name = "", barcode, category = "", unit;
        public long price, cost;
        public double stock, alert;
        /**
         * Uses <=, so stock equal to the threshold already counts as low. For example, stock 5
         * with alert 5 is low, and with the default alert of 0 an empty stock is low.
         */
        public boolean isLow() { return stock <= alert; }
    }

    public static class Customer {
        public long id, balance;
        public String name = "", phone, note;
    }

    public static class LedgerEntry {
        public long id, amount, paid, created;
        public boolean isSale;
        public String note, status;
    }

    public static class Expense {
        public long id, amount, created;
        public String category, note;
    }

    public static class Move {
        public long id, productId, created;
        public String productName, type, note;
        public double qty, stockAfter;
    }

    public static class Sale {
        public long id, subtotal, discount, total, paid, costTotal, created;
        public String payment, status, seller;
        /**
         * customerId is a boxed Long, so null can stand for a sale with no customer.
         */
        public Long customerId; public String customerName;

        // Encaissement au comptoir : montant remis et monnaie rendue.
        public long received, change;
        /**
         * The list is created empty and is final: add lines to it, never replace it.
         */
        public final List<SaleItem> items = new ArrayList<>();
        /**
         * Example: total 10000 and paid 6000 gives 4000 due. The result is negative when more than
         * the total was paid.
         */
        public long due() { return total - paid; }
    }

    public static class SaleItem {
        public long productId, unitPrice, unitCost, lineTotal;
        public String name;
        public double qty;
    }

    /** Ligne du panier d'encaissement (en mémoire). */
    public static class CartLine {
        public long productId;
        public String name;
        public long price, cost; // prix/coût unitaires
        public double qty, stock;
        /**
         * The long price is multiplied by the double qty, then rounded to the nearest long. For
         * example, 1500 × 0.75 gives 1125, and 1000 × 0.333 gives 333.
         */
        public long lineTotal() { return Math.round(price * qty); }
    }

    /**
     * Nothing here computes these values: the profit fields are not derived from the other fields
     * and hold whatever the filler sets.
     */
    public static class Stats {
        public long revenue;        // chiffre d'affaires de la période
        public long costOfSales;    // coût de revient des marchandises vendues
        public long discounts;      // remises accordées
        public long grossProfit;
        public long expenses;       // charges de la période
        public long netProfit;
        public long cashFromSales;  // encaissé à la vente
        public long creditRepayments; // clients remboursent leur crédit
        public long cashIn;         // total entré en caisse
        public long newCredit;      // nouveau crédit accordé aux clients
        public long creditsOutstanding;
        public long stockValueCost, stockValuePrice;
        public long salesCount, productCount;
    }

    public static class TopProduct {
        public String name;
        public double qty;
        public long revenue, profit;
    }
}
