/*
 * Keeps all shop data in one SQLite database: products with their stock, a journal of stock moves,
 * sales with their lines, customers with credit payments, expenses and key/value settings. Stock
 * changes go through applyDelta and are then logged by insertMove, inside the caller's
 * transaction, so the stock and its journal row commit or roll back together. A customer's balance
 * is never stored; it is computed on each read from the unpaid part of their sales with status OK,
 * minus their credit payments. Reports read only sales with status OK inside a half-open [from,
 * to) range of epoch milliseconds.
 */
package com.cyvovex.commerce;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvovex.commerce.Models.CartLine;
import com.cyvovex.commerce.Models.Customer;
import com.cyvovex.commerce.Models.Expense;
import com.cyvovex.commerce.Models.LedgerEntry;
import com.cyvovex.commerce.Models.Move;
import com.cyvovex.commerce.Models.Product;
import com.cyvovex.commerce.Models.Sale;
import com.cyvovex.commerce.Models.SaleItem;
import com.cyvovex.commerce.Models.Stats;
import com.cyvovex.commerce.Models.TopProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Couche d'accès aux données — une base SQLite unique pour toute la boutique :
 * produits, stocks, ventes, clients (crédits) et dépenses.
 *
 * Convention stock :
 *  - stocks décimaux (kg, litres), les montants sont des entiers de devise ;
 *  - chaque variation de stock est appliquée puis tracée dans stock_moves.
 */
public class Db extends SQLiteOpenHelper {

    /**
     * File name and schema version handed to SQLiteOpenHelper, which uses the version to decide
     * whether onCreate or onUpgrade runs.
     */
    public static final String NAME = "cyvovex_commerce.db";
    public static final int VERSION = 1;
    /**
     * Lists the same eight tables that onCreate builds, in the same order.
     */
    public static final String[] TABLES = {"settings", "products", "stock_moves", "customers", "sales",
            "sale_items", "credit_payments", "expenses"};

    /**
     * The null cursor factory selects default cursors; the file itself is opened on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public Db(Context c) { super(c, NAME, null, VERSION); }

    /**
     * Runs on every connection open, before onCreate. No table declares REFERENCES and enforcement
     * stays off, so product_id, sale_id and customer_id are plain integers whose consistency is
     * kept only by the methods below.
     */
    @Override public void onConfigure(SQLiteDatabase d) {
        d.setForeignKeyConstraintsEnabled(false);
    }

    /**
     * Runs once, on a fresh file. Money columns are INTEGER amounts in whole currency units;
     * quantities and stock levels are REAL so that weights and volumes can be fractional.
     */
    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        // Products are never removed: active=0 marks a deleted article. barcode has an index but
        // no UNIQUE constraint, so duplicates are kept out by barcodeUsedByOther and
        // newInternalBarcode.
        d.execSQL("CREATE TABLE products (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL, barcode TEXT, category TEXT, "
                + "cost INTEGER NOT NULL DEFAULT 0, price INTEGER NOT NULL DEFAULT 0, "
                + "stock REAL NOT NULL DEFAULT 0, alert REAL NOT NULL DEFAULT 0, "
                + "unit TEXT, active INTEGER NOT NULL DEFAULT 1, "
                + "created INTEGER, updated INTEGER)");
        d.execSQL("CREATE INDEX idx_products_barcode ON products(barcode)");
        d.execSQL("CREATE INDEX idx_products_name ON products(name)");
        // qty holds the signed change actually applied and stock_after the level right after it;
        // sale_id is filled only for moves caused by a sale or its cancellation.
        d.execSQL("CREATE TABLE stock_moves (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "product_id INTEGER NOT NULL, type TEXT NOT NULL, qty REAL NOT NULL, "
                + "stock_after REAL NOT NULL, note TEXT, sale_id INTEGER, created INTEGER NOT NULL)");
        // Composite index serving the per-product history sorted by date.
        d.execSQL("CREATE INDEX idx_moves_product ON stock_moves(product_id, created)");
        d.execSQL("CREATE TABLE customers (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL, phone TEXT, note TEXT, created INTEGER)");
        // total is subtotal minus discount, paid is the part cashed (never above total), received
        // is the cash handed over and change_due the difference; cost_total freezes the cost of
        // goods at sale time. status starts as OK and becomes ANNULEE on cancellation.
        d.execSQL("CREATE TABLE sales (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "created INTEGER NOT NULL, subtotal INTEGER NOT NULL, "
                + "discount INTEGER NOT NULL DEFAULT 0, total INTEGER NOT NULL, "
                + "paid INTEGER NOT NULL, received INTEGER NOT NULL DEFAULT 0, "
                + "change_due INTEGER NOT NULL DEFAULT 0, cost_total INTEGER NOT NULL DEFAULT 0, "
                + "customer_id INTEGER, payment TEXT NOT NULL, "
                + "status TEXT NOT NULL DEFAULT 'OK', seller TEXT)");
        d.execSQL("CREATE INDEX idx_sales_created ON sales(created)");
        // Each line copies the name, unit price and unit cost, so a sale still reads correctly
        // after the product is edited or deleted; product_id may be NULL.
        d.execSQL("CREATE TABLE sale_items (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sale_id INTEGER NOT NULL, product_id INTEGER, name TEXT NOT NULL, "
                + "qty REAL NOT NULL, unit_price INTEGER NOT NULL, unit_cost INTEGER NOT NULL, "
                + "line_total INTEGER NOT NULL)");
        d.execSQL("CREATE INDEX idx_items_sale ON sale_items(sale_id)");
        // Each row lowers the balance of its customer in BALANCE_SQL.
        d.execSQL("CREATE TABLE credit_payments (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "customer_id INTEGER NOT NULL, amount INTEGER NOT NULL, "
                + "note TEXT, created INTEGER NOT NULL)");
        d.execSQL("CREATE TABLE expenses (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "category TEXT NOT NULL, amount INTEGER NOT NULL, note TEXT, "
                + "created INTEGER NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase d, int o, int n) { }

    // ----- réglages ---------------------------------------------------

    public String getSetting(String key, String def) {
        Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?",
                new String[]{key});
        try { return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : def; }
        finally { c.close(); }
    }

    public void setSetting(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // key is the primary key, so CONFLICT_REPLACE turns this insert into an upsert: an
        // existing row for the key is replaced.
        getWritableDatabase().insertWithOnConflict("settings", null, v,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ----- produits ---------------------------------------------------

    private static Product readProduct(Cursor c) {
        Product p = new Product();
        p.id = c.getLong(c.getColumnIndex("id"));
        p.name = c.getString(c.getColumnIndex("name"));
        p.barcode = c.getString(c.getColumnIndex("barcode"));
        p.category = c.getString(c.getColumnIndex("category"));
        p.cost = c.getLong(c.getColumnIndex("cost"));
        p.price = c.getLong(c.getColumnIndex("price"));
        p.stock = c.getDouble(c.getColumnIndex("stock"));
        p.alert = c.getDouble(c.getColumnIndex("alert"));
        p.unit = c.getString(c.getColumnIndex("unit"));
        return p;
    }

    /** Recherche produits — filtres combinables. */
    public List<Product> searchProducts(String text, String category,
                                        boolean lowStockOnly, int limit) {
        StringBuilder sql = new StringBuilder("SELECT * FROM products WHERE active=1");
        List<String> args = new ArrayList<String>();
        if (text != null && text.trim().length() > 0) {
            String like = "%" + text.trim() + "%";
            sql.append(" AND (name LIKE ? OR barcode LIKE ? OR category LIKE ?)");
            args.add(like); args.add(like); args.add(like);
        }
        if (category != null && category.length() > 0) {
            sql.append(" AND category=?");
            args.add(category);
        }
        // A product whose alert is 0 and whose stock is 0 or negative also counts as low.
        if (lowStockOnly) sql.append(" AND stock <= alert");
        // NOCASE sorts names without regard to ASCII letter case; limit is appended as a number.
        sql.append(" ORDER BY name COLLATE NOCASE LIMIT ").append(limit);
        Cursor c = getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
        List<Product> out = new ArrayList<Product>();
        try { while (c.moveToNext()) out.add(readProduct(c)); } finally { c.close(); }
        return out;
    }

    /**
     * No active filter here, so a deleted product can still be loaded by id; returns null when no
     * row exists.
     */
    public Product getProduct(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM products WHERE id=?",
                new String[]{String.valueOf(id)});
        try { return c.moveToFirst() ? readProduct(c) : null; } finally { c.close(); }
    }

    /**
     * Cherche un produit par code-barres. Tolère l'UPC/EAN-13 : un code à
     * 12 chiffres (UPC-A) est aussi cherché avec un 0 devant (EAN-13), et un
     * EAN-13 commençant par 0 est aussi cherché sans ce 0.
     */
    public Product findByBarcode(String barcode) {
        if (barcode == null) return null;
        String b = barcode.trim();
        if (b.length() == 0) return null;
        List<String> candidates = new ArrayList<String>();
        candidates.add(b);
        // The 12-digit branch requires all digits; the 13-char branch only checks the leading 0.
        if (b.length() == 12 && b.matches("\\d+")) candidates.add("0" + b); // UPC-A → EAN-13
        if (b.length() == 13 && b.startsWith("0")) candidates.add(b.substring(1));
        for (String code : candidates) {
            Cursor c = getReadableDatabase().rawQuery(
                    "SELECT * FROM products WHERE active=1 AND barcode=? LIMIT 1",
                    new String[]{code});
            // LIMIT 1 because barcode is not unique; the first matching active product wins and
            // the remaining candidates are not queried.
            try { if (c.moveToFirst()) return readProduct(c); } finally { c.close(); }
        }
        return null;
    }

    /**
     * saveProduct stores a missing category as "", which this query filters out along with NULL.
     */
    public List<String> categories() {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT DISTINCT category FROM products WHERE active=1 AND category IS NOT NULL "
                + "AND category<>'' ORDER BY category COLLATE NOCASE", null);
        List<String> out = new ArrayList<String>();
        try { while (c.moveToNext()) out.add(c.getString(0)); } finally { c.close(); }
        return out;
    }

    /**
     * Crée ou met à jour un produit. À la création, le stock initial est tracé
     * comme mouvement INITIAL. Une mise à jour ne modifie pas le stock.
     */
    public long saveProduct(Product p) {
        SQLiteDatabase d = getWritableDatabase();
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("name", p.name);
        // A blank barcode is stored as NULL, which triggers the internal code assignment further
        // down.
        v.put("barcode", p.barcode == null || p.barcode.trim().length() == 0
                ? null : p.barcode.trim());
        // A null category becomes "", the value categories() excludes.
        v.put("category", p.category == null ? "" : p.category.trim());
        v.put("cost", p.cost);
        v.put("price", p.price);
        v.put("alert", p.alert);
        v.put("unit", p.unit);
        v.put("updated", now);
        d.beginTransaction();
        try {
            if (p.id == 0) {
                v.put("stock", p.stock);
                v.put("created", now);
                // The new rowid is written back into the caller's object and is needed by the move
                // and barcode steps below.
                p.id = d.insert("products", null, v);
                // A zero opening stock writes no INITIAL move.
                if (p.stock != 0) {
                    insertMove(d, p.id, "INITIAL", p.stock, p.stock, "Stock initial", null, now);
                }
            } else {
                d.update("products", v, "id=?", new String[]{String.valueOf(p.id)});
            }
            // code-barres : un code interne est attribué si l'article n'en a pas
            if (p.barcode == null || p.barcode.trim().length() == 0) {
                p.barcode = newInternalBarcode(d, p.id);
                d.execSQL("UPDATE products SET barcode=? WHERE id=?",
                        new Object[]{p.barcode, p.id});
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
        return p.id;
    }

    /** Clé de contrôle EAN-13 d'un code à 12 chiffres. */
    public static int ean13Check(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int digit = twelve.charAt(i) - '0';
            sum += (i % 2 == 0) ? digit : digit * 3;
        }
        // The outer % 10 turns a sum that is already a multiple of 10 into check digit 0 instead
        // of 10.
        return (10 - sum % 10) % 10;
    }

    /** Génère un code EAN-13 interne (préfixe 200). */
    private static String newInternalBarcode(SQLiteDatabase d, long id) {
        for (int attempt = 0; attempt < 1000; attempt++) {
            // The modulo keeps n within 9 digits so that %09d yields exactly 12 characters with
            // the prefix.
            long n = (id + attempt * 100_000L) % 1_000_000_000L;
            String twelve = "200" + String.format(Locale.US, "%09d", n);
            String code = twelve + ean13Check(twelve);
            Cursor c = d.rawQuery("SELECT id FROM products WHERE barcode=? AND id<>?",
                    new String[]{code, String.valueOf(id)});
            boolean taken;
            try { taken = c.moveToFirst(); } finally { c.close(); }
            if (!taken) return code;
        }
        // Reached only after 1000 taken candidates: the value comes from the clock, with no zero
        // padding, check digit or collision query.
        return "200" + (System.currentTimeMillis() % 1_000_000_000L);
    }

    /** Complète les codes-barres des articles existants qui n'en ont pas. */
    public int ensureBarcodes() {
        SQLiteDatabase d = getWritableDatabase();
        Cursor c = d.rawQuery("SELECT id FROM products WHERE active=1 "
                + "AND (barcode IS NULL OR barcode='')", null);
        List<Long> ids = new ArrayList<Long>();
        try { while (c.moveToNext()) ids.add(c.getLong(0)); } finally { c.close(); }
        // With nothing to fill, no transaction is opened.
        if (ids.isEmpty()) return 0;
        d.beginTransaction();
        try {
            for (long id : ids) {
                String code = newInternalBarcode(d, id);
                d.execSQL("UPDATE products SET barcode=? WHERE id=?",
                        new Object[]{code, id});
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
        return ids.size();
    }

    /** Suppression logique (les ventes passées gardent le nom du produit dans leurs lignes). */
    public void deleteProduct(long id) {
        ContentValues v = new ContentValues();
        v.put("active", 0);
        // Without this, the freed code would still match the collision query in
        // newInternalBarcode.
        v.put("barcode", (String) null); // libère le code-barres pour un autre article
        getWritableDatabase().update("products", v, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * ownId is excluded so that a product being edited does not clash with itself; for a new
     * product 0 works, because AUTOINCREMENT ids start at 1. Only active products count, and a
     * blank code is never reported as used.
     */
    public boolean barcodeUsedByOther(String barcode, long ownId) {
        if (barcode == null || barcode.trim().length() == 0) return false;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM products WHERE active=1 AND barcode=? AND id<>?",
                new String[]{barcode.trim(), String.valueOf(ownId)});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    // ----- stock ------------------------------------------------------

    private static void insertMove(SQLiteDatabase d, long productId, String type, double qty,
                                   double after, String note, Long saleId, long now) {
        ContentValues v = new ContentValues();
        v.put("product_id", productId);
        v.put("type", type);
        v.put("qty", qty);
        v.put("stock_after", after);
        v.put("note", note);
        if (saleId != null) v.put("sale_id", saleId);
        v.put("created", now);
        d.insert("stock_moves", null, v);
    }

    /**
     * An unknown product id reads as stock 0.
     */
    private static double readStock(SQLiteDatabase d, long productId) {
        Cursor c = d.rawQuery("SELECT stock FROM products WHERE id=?",
                new String[]{String.valueOf(productId)});
        try { return c.moveToFirst() ? c.getDouble(0) : 0; } finally { c.close(); }
    }

    /** Applique une variation et retourne le nouveau stock. */
    private static double applyDelta(SQLiteDatabase d, long productId, double delta) {
        double after = readStock(d, productId) + delta;
        // Rounds to 3 decimals: 0.1 + 0.2 = 0.30000000000000004, ×1000 = 300.0000…, rounded to
        // 300, then /1000 = 0.3.
        after = Math.round(after * 1000.0) / 1000.0; // évite 0.30000000004 flottant
        d.execSQL("UPDATE products SET stock=?, updated=? WHERE id=?",
                new Object[]{after, System.currentTimeMillis(), productId});
        return after;
    }

    /**
     * Mouvement de stock manuel.
     * AJUST fixe la quantité à qty, PERTE retire |qty|, les autres types
     * ajoutent |qty|.
     */
    public void stockMove(long productId, String type, double qty, String note) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            double delta;
            if ("AJUST".equals(type)) {
                // qty = quantité comptée → le delta est calculé depuis le stock réel
                delta = qty - readStock(d, productId);
            } else if ("PERTE".equals(type)) {
                delta = -Math.abs(qty);
            } else {
                delta = Math.abs(qty);
            }
            double after = applyDelta(d, productId, delta);
            insertMove(d, productId, type, delta, after, note, null, System.currentTimeMillis());
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    /**
     * A productId of 0 or less returns the moves of every product. The LEFT JOIN keeps moves whose
     * product row is missing, with pname then NULL.
     */
    public List<Move> moves(long productId, int limit) {
        StringBuilder sql = new StringBuilder(
                "SELECT m.*, p.name AS pname FROM stock_moves m "
                        + "LEFT JOIN products p ON p.id=m.product_id");
        if (productId > 0) sql.append(" WHERE m.product_id=").append(productId);
        // id breaks ties because all moves of one sale share the same created value.
        sql.append(" ORDER BY m.created DESC, m.id DESC LIMIT ").append(limit);
        Cursor c = getReadableDatabase().rawQuery(sql.toString(), null);
        List<Move> out = new ArrayList<Move>();
        try {
            while (c.moveToNext()) {
                Move m = new Move();
                m.id = c.getLong(c.getColumnIndex("id"));
                m.productId = c.getLong(c.getColumnIndex("product_id"));
                m.productName = c.getString(c.getColumnIndex("pname"));
                m.type = c.getString(c.getColumnIndex("type"));
                m.qty = c.getDouble(c.getColumnIndex("qty"));
                m.stockAfter = c.getDouble(c.getColumnIndex("stock_after"));
                m.note = c.getString(c.getColumnIndex("note"));
                m.created = c.getLong(c.getColumnIndex("created"));
                out.add(m);
            }
        } finally {
            c.close();
        }
        return out;
    }

    // ----- ventes -----------------------------------------------------

    /**
     * Enregistre une vente complète et atomique : en-tête, lignes (avec coût
     * unitaire figé pour le calcul de marge), et décrément des stocks.
     *
     * @param paid part réellement encaissée (≤ total). Le solde total-paid
     *             alimente le crédit du client (ledger).
     * @return id de la vente créée
     */
    public long saveSale(List<CartLine> lines, long discount, long paid,
                         long received, Long customerId, String seller) {
        SQLiteDatabase d = getWritableDatabase();
        long now = System.currentTimeMillis();
        long subtotal = 0, costTotal = 0;
        for (CartLine l : lines) {
            subtotal += l.lineTotal();
            // Cost is rounded per line before summing: cost 150 × qty 0.5 adds 75.
            costTotal += Math.round(l.cost * l.qty);
        }
        // Clamping keeps total at zero or above.
        if (discount > subtotal) discount = subtotal;
        long total = subtotal - discount;
        if (paid > total) paid = total;
        // A total of 0 with paid 0 also counts as COMPTANT.
        String payment = paid >= total ? "COMPTANT"
                : (paid > 0 ? "PARTIEL" : "CREDIT");
        long change = received > paid ? received - paid : 0;

        d.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("created", now);
            v.put("subtotal", subtotal);
            v.put("discount", discount);
            v.put("total", total);
            v.put("paid", paid);
            v.put("received", received);
            v.put("change_due", change);
            v.put("cost_total", costTotal);
            // Without a customer, customer_id stays NULL, so the unpaid part enters no balance and
            // is left out of newCredit in stats.
            if (customerId != null) v.put("customer_id", customerId);
            v.put("payment", payment);
            v.put("status", "OK");
            v.put("seller", seller);
            // The header is inserted first because each line and each move needs its id.
            long saleId = d.insert("sales", null, v);

            for (CartLine l : lines) {
                ContentValues iv = new ContentValues();
                iv.put("sale_id", saleId);
                iv.put("product_id", l.productId);
                iv.put("name", l.name);
                iv.put("qty", l.qty);
                iv.put("unit_price", l.price);
                iv.put("unit_cost", l.cost);
                iv.put("line_total", l.lineTotal());
                d.insert("sale_items", null, iv);
                // décrément du stock + trace
                double after = applyDelta(d, l.productId, -l.qty);
                insertMove(d, l.productId, "VENTE", -l.qty, after,
                        "Vente N° " + saleId, saleId, now);
            }
            d.setTransactionSuccessful();
            // Returning inside try still runs endTransaction, which commits because
            // setTransactionSuccessful was called just before; any exception skips that call and
            // rolls back header, lines and stock together.
            return saleId;
        } finally {
            d.endTransaction();
        }
    }

    /**
     * cname is optional: getColumnIndex returns −1 when the query has no customer join, and
     * customerName is then left unset.
     */
    private static Sale readSale(Cursor c) {
        Sale s = new Sale();
        s.id = c.getLong(c.getColumnIndex("id"));
        s.created = c.getLong(c.getColumnIndex("created"));
        s.subtotal = c.getLong(c.getColumnIndex("subtotal"));
        s.discount = c.getLong(c.getColumnIndex("discount"));
        s.total = c.getLong(c.getColumnIndex("total"));
        s.paid = c.getLong(c.getColumnIndex("paid"));
        s.received = c.getLong(c.getColumnIndex("received"));
        s.change = c.getLong(c.getColumnIndex("change_due"));
        s.costTotal = c.getLong(c.getColumnIndex("cost_total"));
        int ci = c.getColumnIndex("customer_id");
        // The isNull check keeps "no customer" distinct from id 0.
        s.customerId = c.isNull(ci) ? null : c.getLong(ci);
        s.payment = c.getString(c.getColumnIndex("payment"));
        s.status = c.getString(c.getColumnIndex("status"));
        s.seller = c.getString(c.getColumnIndex("seller"));
        int ni = c.getColumnIndex("cname");
        if (ni >= 0) s.customerName = c.getString(ni);
        return s;
    }

    /**
     * Two queries: the header with the customer name, then the lines in insertion order. Returns
     * null when the sale does not exist, and in that case no line query runs.
     */
    public Sale getSale(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT s.*, cu.name AS cname FROM sales s "
                + "LEFT JOIN customers cu ON cu.id=s.customer_id WHERE s.id=?",
                new String[]{String.valueOf(id)});
        Sale s;
        try { s = c.moveToFirst() ? readSale(c) : null; } finally { c.close(); }
        if (s != null) {
            Cursor ic = getReadableDatabase().rawQuery(
                    "SELECT * FROM sale_items WHERE sale_id=? ORDER BY id",
                    new String[]{String.valueOf(id)});
            try {
                while (ic.moveToNext()) {
                    SaleItem it = new SaleItem();
                    it.productId = ic.getLong(ic.getColumnIndex("product_id"));
                    it.name = ic.getString(ic.getColumnIndex("name"));
                    it.qty = ic.getDouble(ic.getColumnIndex("qty"));
                    it.unitPrice = ic.getLong(ic.getColumnIndex("unit_price"));
                    it.unitCost = ic.getLong(ic.getColumnIndex("unit_cost"));
                    it.lineTotal = ic.getLong(ic.getColumnIndex("line_total"));
                    s.items.add(it);
                }
            } finally {
                ic.close();
            }
        }
        return s;
    }

    /**
     * Range is half-open [from, to). No status filter, so cancelled sales are listed too;
     * customerId is appended as a number.
     */
    public List<Sale> sales(long from, long to, Long customerId, int limit) {
        StringBuilder sql = new StringBuilder(
                "SELECT s.*, cu.name AS cname FROM sales s "
                        + "LEFT JOIN customers cu ON cu.id=s.customer_id "
                        + "WHERE s.created>=? AND s.created<?");
        if (customerId != null) sql.append(" AND s.customer_id=").append(customerId);
        sql.append(" ORDER BY s.created DESC LIMIT ").append(limit);
        Cursor c = getReadableDatabase().rawQuery(sql.toString(),
                new String[]{String.valueOf(from), String.valueOf(to)});
        List<Sale> out = new ArrayList<Sale>();
        try { while (c.moveToNext()) out.add(readSale(c)); } finally { c.close(); }
        return out;
    }

    /** Annule une vente : remet les stocks, le solde client ne compte plus la vente annulée. */
    public void cancelSale(long id) {
        Sale s = getSale(id);
        if (s == null || !"OK".equals(s.status)) return;
        SQLiteDatabase d = getWritableDatabase();
        long now = System.currentTimeMillis();
        d.beginTransaction();
        try {
            d.execSQL("UPDATE sales SET status='ANNULEE' WHERE id=?", new Object[]{id});
            for (SaleItem it : s.items) {
                // A NULL product_id is read as 0 by getLong, so lines without a product are
                // skipped.
                if (it.productId > 0) {
                    double after = applyDelta(d, it.productId, it.qty);
                    insertMove(d, it.productId, "ANNULATION", it.qty, after,
                            "Annulation vente N° " + id, id, now);
                }
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    // ----- clients & crédits ------------------------------------------

    public long saveCustomer(Customer c) {
        ContentValues v = new ContentValues();
        v.put("name", c.name);
        v.put("phone", c.phone);
        v.put("note", c.note);
        if (c.id == 0) {
            v.put("created", System.currentTimeMillis());
            c.id = getWritableDatabase().insert("customers", null, v);
        } else {
            getWritableDatabase().update("customers", v, "id=?",
                    new String[]{String.valueOf(c.id)});
        }
        return c.id;
    }

    /**
     * Correlated subqueries that refer to the alias cu, so they only work in a query where
     * customers is aliased cu. Example: OK sales with totals 9500 (paid 5000) and 2000 (paid 0)
     * give 6500; payments of 3000 leave 3500. More payments than debt gives a negative balance.
     */
    private static final String BALANCE_SQL =
            "(COALESCE((SELECT SUM(total-paid) FROM sales WHERE customer_id=cu.id AND status='OK'),0)"
                    + " - COALESCE((SELECT SUM(amount) FROM credit_payments WHERE customer_id=cu.id),0))";

    /** Liste clients avec encours. debtorsOnly=true ne renvoie que les clients qui doivent. */
    public List<Customer> customers(String search, boolean debtorsOnly) {
        String sql = "SELECT cu.*, " + BALANCE_SQL + " AS balance FROM customers cu";
        List<String> args = new ArrayList<String>();
        // "1=1" lets each optional filter start with AND.
        StringBuilder where = new StringBuilder(" WHERE 1=1");
        if (search != null && search.trim().length() > 0) {
            where.append(" AND (cu.name LIKE ? OR cu.phone LIKE ?)");
            args.add("%" + search.trim() + "%");
            args.add("%" + search.trim() + "%");
        }
        String fullSql = "SELECT * FROM (" + sql + where + ") t"
                + (debtorsOnly ? " WHERE balance > 0" : "")
                + " ORDER BY balance DESC, name COLLATE NOCASE";
        Cursor c = getReadableDatabase().rawQuery(fullSql, args.toArray(new String[0]));
        List<Customer> out = new ArrayList<Customer>();
        try { while (c.moveToNext()) out.add(readCustomer(c)); } finally { c.close(); }
        return out;
    }

    /**
     * The query must supply a balance column, which is why every caller selects BALANCE_SQL AS
     * balance.
     */
    private static Customer readCustomer(Cursor c) {
        Customer k = new Customer();
        k.id = c.getLong(c.getColumnIndex("id"));
        k.name = c.getString(c.getColumnIndex("name"));
        k.phone = c.getString(c.getColumnIndex("phone"));
        k.note = c.getString(c.getColumnIndex("note"));
        k.balance = c.getLong(c.getColumnIndex("balance"));
        return k;
    }

    public Customer getCustomer(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT cu.*, " + BALANCE_SQL + " AS balance FROM customers cu WHERE cu.id=?",
                new String[]{String.valueOf(id)});
        try { return c.moveToFirst() ? readCustomer(c) : null; } finally { c.close(); }
    }

    /** Enregistre un versement client. */
    public void addCreditPayment(long customerId, long amount, String note) {
        ContentValues v = new ContentValues();
        v.put("customer_id", customerId);
        v.put("amount", amount);
        v.put("note", note);
        v.put("created", System.currentTimeMillis());
        getWritableDatabase().insert("credit_payments", null, v);
    }

    public void deleteCreditPayment(long id) {
        getWritableDatabase().delete("credit_payments", "id=?", new String[]{String.valueOf(id)});
    }

    /** Historique d'un client : ventes (débits) et versements (crédits), du plus récent. */
    public List<LedgerEntry> ledger(long customerId) {
        List<LedgerEntry> out = new ArrayList<LedgerEntry>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, created, total, paid, status, 'V' AS kind FROM sales "
                        + "WHERE customer_id=? "
                        + "UNION ALL "
                        + "SELECT id, created, amount, 0, note, 'R' FROM credit_payments "
                        + "WHERE customer_id=? ORDER BY created DESC",
                new String[]{String.valueOf(customerId), String.valueOf(customerId)});
        try {
            while (c.moveToNext()) {
                LedgerEntry e = new LedgerEntry();
                // Columns are read by position, so both SELECT lists of the union must keep the
                // same order.
                e.id = c.getLong(0);
                e.created = c.getLong(1);
                e.amount = c.getLong(2);
                e.paid = c.getLong(3);
                e.isSale = "V".equals(c.getString(5));
                if (e.isSale) e.status = c.getString(4); else e.note = c.getString(4);
                out.add(e);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** Retourne l'id du client « Client divers » (créé à la demande) pour les ventes comptoir. */
    public long ensureWalkIn() {
        long id = 0;
        // A non-numeric stored value parses as 0 and falls through to the lookup.
        try { id = Long.parseLong(getSetting("walkin_id", "0")); } catch (NumberFormatException ignored) {}
        if (id > 0) {
            Cursor check = getReadableDatabase().rawQuery(
                    "SELECT id FROM customers WHERE id=?", new String[]{String.valueOf(id)});
            boolean ok;
            try { ok = check.moveToFirst(); } finally { check.close(); }
            if (ok) return id;
        }
        // Recherche d'abord un « Client divers » existant
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM customers WHERE name='Client divers' ORDER BY id LIMIT 1", null);
        try { if (c.moveToFirst()) id = c.getLong(0); } finally { c.close(); }
        if (id <= 0) {
            Customer k = new Customer();
            k.name = "Client divers";
            k.note = "Client par défaut des ventes au comptoir";
            id = saveCustomer(k);
        }
        setSetting("walkin_id", String.valueOf(id));
        return id;
    }

    /**
     * Only positive balances are summed, because debtorsOnly drops the others, so a customer in
     * credit does not offset another's debt.
     */
    public long totalCreditsOutstanding() {
        long total = 0;
        for (Customer c : customers(null, true)) total += c.balance;
        return total;
    }

    // ----- dépenses ---------------------------------------------------

    public void addExpense(String category, long amount, String note, long when) {
        ContentValues v = new ContentValues();
        v.put("category", category);
        v.put("amount", amount);
        v.put("note", note);
        v.put("created", when);
        getWritableDatabase().insert("expenses", null, v);
    }

    public void deleteExpense(long id) {
        getWritableDatabase().delete("expenses", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Half-open range [from, to), newest first.
     */
    public List<Expense> expenses(long from, long to) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM expenses WHERE created>=? AND created<? ORDER BY created DESC",
                new String[]{String.valueOf(from), String.valueOf(to)});
        List<Expense> out = new ArrayList<Expense>();
        try {
            while (c.moveToNext()) {
                Expense e = new Expense();
                e.id = c.getLong(c.getColumnIndex("id"));
                e.category = c.getString(c.getColumnIndex("category"));
                e.amount = c.getLong(c.getColumnIndex("amount"));
                e.note = c.getString(c.getColumnIndex("note"));
                e.created = c.getLong(c.getColumnIndex("created"));
                out.add(e);
            }
        } finally {
            c.close();
        }
        return out;
    }

    // ----- statistiques -----------------------------------------------

    private long scalarLong(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try { return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0; } finally { c.close(); }
    }

    private double scalarDouble(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try { return c.moveToFirst() && !c.isNull(0) ? c.getDouble(0) : 0; } finally { c.close(); }
    }

    /** Bilan complet sur une période [from, to) en epoch ms. */
    public Stats stats(long from, long to) {
        String f = String.valueOf(from), t = String.valueOf(to);
        Stats s = new Stats();
        s.salesCount = scalarLong("SELECT COUNT(*) FROM sales WHERE status='OK' AND created>=? AND created<?", f, t);
        s.revenue = scalarLong("SELECT SUM(total) FROM sales WHERE status='OK' AND created>=? AND created<?", f, t);
        s.discounts = scalarLong("SELECT SUM(discount) FROM sales WHERE status='OK' AND created>=? AND created<?", f, t);
        s.costOfSales = scalarLong("SELECT SUM(cost_total) FROM sales WHERE status='OK' AND created>=? AND created<?", f, t);
        s.cashFromSales = scalarLong("SELECT SUM(paid) FROM sales WHERE status='OK' AND created>=? AND created<?", f, t);
        s.creditRepayments = scalarLong("SELECT SUM(amount) FROM credit_payments WHERE created>=? AND created<?", f, t);
        s.newCredit = scalarLong("SELECT SUM(total-paid) FROM sales WHERE status='OK' AND customer_id IS NOT NULL "
                + "AND created>=? AND created<?", f, t);
        s.expenses = scalarLong("SELECT SUM(amount) FROM expenses WHERE created>=? AND created<?", f, t);
        s.grossProfit = s.revenue - s.costOfSales;
        s.netProfit = s.grossProfit - s.expenses;
        s.cashIn = s.cashFromSales + s.creditRepayments;
        s.creditsOutstanding = totalCreditsOutstanding();
        // stock > 0 keeps negative stock out of the valuation; the REAL sum is rounded to whole
        // currency units.
        s.stockValueCost = Math.round(scalarDouble(
                "SELECT SUM(stock*cost) FROM products WHERE active=1 AND stock>0"));
        s.stockValuePrice = Math.round(scalarDouble(
                "SELECT SUM(stock*price) FROM products WHERE active=1 AND stock>0"));
        s.productCount = scalarLong("SELECT COUNT(*) FROM products WHERE active=1");
        return s;
    }

    /** Classement des produits sur la période, par quantité ou par bénéfice. */
    public List<TopProduct> topProducts(long from, long to, boolean byProfit, int limit) {
        // The sort clause is chosen from two fixed strings; limit is appended as a number.
        String order = byProfit ? "profit DESC" : "qty DESC";
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT i.name, SUM(i.qty) AS qty, SUM(i.line_total) AS revenue, "
                        + "SUM(i.line_total - ROUND(i.qty*i.unit_cost)) AS profit "
                        + "FROM sale_items i JOIN sales s ON s.id=i.sale_id "
                        + "WHERE s.status='OK' AND s.created>=? AND s.created<? "
                        + "GROUP BY COALESCE(i.product_id, i.name) ORDER BY " + order + " LIMIT " + limit,
                new String[]{String.valueOf(from), String.valueOf(to)});
        List<TopProduct> out = new ArrayList<TopProduct>();
        try {
            while (c.moveToNext()) {
                TopProduct t = new TopProduct();
                t.name = c.getString(0);
                t.qty = c.getDouble(1);
                t.revenue = c.getLong(2);
                t.profit = c.getLong(3);
                out.add(t);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** Chiffre d'affaires jour par jour sur N jours. */
    public long[] dailyRevenue(long startOfFirstDay, int days) {
        long[] out = new long[days];
        for (int i = 0; i < days; i++) {
            long a = Fmt.addDays(startOfFirstDay, i);
            long b = Fmt.addDays(startOfFirstDay, i + 1);
            out[i] = scalarLong("SELECT SUM(total) FROM sales WHERE status='OK' AND created>=? AND created<?",
                    String.valueOf(a), String.valueOf(b));
        }
        return out;
    }

    /** Nombre de produits actifs dont le stock est à (ou sous) l'alerte. */
    public int lowStockCount() {
        return (int) scalarLong("SELECT COUNT(*) FROM products WHERE active=1 AND stock <= alert");
    }
}
