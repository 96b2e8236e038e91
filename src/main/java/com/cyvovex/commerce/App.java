/*
 * Application subclass holding process-wide state reached through App.get(): the Db, the cart of
 * the current sale, the login flags, the walk-in customer id and the customer chosen for the sale.
 * onCreate stores the static instance first, then opens the database, loads the currency, ensures
 * the walk-in customer and barcodes, and starts at most one automatic local backup per day on a
 * background thread. PINs are stored only as salted PBKDF2 keys of a prefixed string, and owner
 * and seller PINs use different prefixes.
 */
package com.cyvovex.commerce;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * État global de l'application : base locale, panier de la vente en cours,
 * connexion (PIN propriétaire et PIN vendeur), client de la vente.
 */
public class App extends Application {

    /**
     * Set in onCreate; get() returns null before the application has been created.
     */
    private static App instance;
    public static App get() { return instance; }

    public Db db;
    /** Panier de la vente en cours. */
    public final List<Models.CartLine> cart = new ArrayList<>();
    /** true = connecté en propriétaire ; false = vendeur ; verrouillé si ni l'un ni l'autre. */
    public boolean owner = false;
    public boolean loggedIn = false;
    public long lastStop = 0;

    /** Client « Client divers » (id réservé), et la cliente choisie pour la vente courante. */
    public long walkInId = 0;
    public Models.Customer saleCustomer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else because Db, Backup and the other helpers reach the app
        // through App.get().
        instance = this;
        db = new Db(this);
        loadCurrency();
        ensureWalkIn();
        // À exécuter avant la sauvegarde automatique.
        try { db.ensureBarcodes(); } catch (Exception ignored) {}
        autoBackup();
    }

    public void loadCurrency() {
        Fmt.currency = db.getSetting("currency", "FCFA");
        // The number of decimals is derived from the currency code, "FCFA" when none is stored.
        Fmt.decimals = SetupDialog.decimalsFor(Fmt.currency);
    }

    public void ensureWalkIn() {
        // If ensureWalkIn throws, walkInId keeps its previous value.
        try { walkInId = db.ensureWalkIn(); } catch (Exception ignored) { }
        saleCustomer = null; // chaque nouvelle vente repart sur « Client divers »
    }

    public boolean isWalkIn(Models.Customer c) {
        // A null customer also counts as walk-in, so saleCustomerName never reads the name of a
        // null customer.
        return c == null || c.id == walkInId;
    }

    public String saleCustomerName() {
        if (isWalkIn(saleCustomer)) return "Client divers";
        return saleCustomer.name;
    }

    public boolean isSetupDone() { return "1".equals(db.getSetting("setup_done", "0")); }
    public String shopName() { return db.getSetting("shop_name", "Ma Boutique"); }

    /**
     * Prefixes "cyvovex-commerce:", hashes the UTF-8 bytes with SHA-256 and writes each byte as two
     * lowercase hex digits, 64 characters in all; if hashing throws, the PIN itself is returned.
     */
    public static String hash(String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest(("cyvovex-commerce:" + pin).getBytes("UTF-8")));
        } catch (Exception e) { return pin; }
    }

    /** Each byte as two lowercase hex digits. */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * The stored form: PBKDF2 (HMAC-SHA1, 100 000 rounds) over the same prefixed PIN with the
     * given salt, or a new random 128-bit one when salt is null, written as salt + "$" + key in
     * lowercase hex; if deriving throws, the PIN itself is returned.
     */
    static String hash(String pin, String salt) {
        try {
            if (salt == null) salt = new BigInteger(128, new SecureRandom()).toString(16);
            return salt + "$" + hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                    ("cyvovex-commerce:" + pin).toCharArray(), salt.getBytes("UTF-8"), 100000, 256)).getEncoded());
        } catch (Exception e) { return pin; }
    }

    /** A stored value with no "$" is a SHA-256 digest from hash(pin), as older backups hold. */
    static boolean matches(String pin, String stored) {
        int i = stored.indexOf('$');
        return (i < 0 ? hash(pin) : hash(pin, stored.substring(0, i))).equals(stored);
    }

    public boolean checkPin(String pin) {
        // With no pin_hash stored, the expected value is hash("0000"), so the PIN 0000 opens the
        // owner session until setPin is called.
        return matches(pin, db.getSetting("pin_hash", hash("0000")));
    }

    public void setPin(String pin) { db.setSetting("pin_hash", hash(pin, null)); }

    // -------- Vendeur (second PIN) --------
    public String sellerName() {
        String n = db.getSetting("seller_name", "Vendeur");
        return n.length() == 0 ? "Vendeur" : n;
    }

    public boolean sellerHasPin() {
        return db.getSetting("seller_pin_hash", "").length() > 0;
    }

    public boolean checkSellerPin(String pin) {
        // The digested text is "cyvovex-commerce:vendeur:" plus the PIN, so the same PIN gives a
        // different hash than the owner's; with no seller hash stored, the comparison with ""
        // fails for every input.
        return matches("vendeur:" + pin, db.getSetting("seller_pin_hash", ""));
    }

    /** PIN vide/null = pas de profil vendeur protégé par mot de passe. */
    public void setSellerPin(String pin) {
        if (pin == null || pin.length() == 0) db.setSetting("seller_pin_hash", "");
        else db.setSetting("seller_pin_hash", hash("vendeur:" + pin, null));
    }

    /** Libellé de la session en cours pour l'historique d'accès. */
    public String currentUser() {
        return owner ? "Propriétaire" : sellerName();
    }

    public void login(boolean asOwner) { owner = asOwner; loggedIn = true; }
    /**
     * Logging out also drops owner rights, so the next login must choose the role again.
     */
    public void logout() { owner = false; loggedIn = false; }

    // -------- Panier --------
    public long cartTotal() {
        long t = 0;
        for (Models.CartLine l : cart) t += l.lineTotal();
        return t;
    }

    public double cartCount() {
        double c = 0;
        for (Models.CartLine l : cart) c += l.qty;
        return c;
    }

    /** Ajoute une quantité au panier. Retourne la quantité totale en ligne. */
    public double addToCart(Models.Product p, double qty) {
        for (Models.CartLine l : cart) {
            if (l.productId == p.id) {
                // Adding to an existing line rounds to three decimals: 0.1 + 0.2 gives
                // 0.30000000000000004, times 1000 rounds to 300, stored as 0.3.
                l.qty = Math.round((l.qty + qty) * 1000) / 1000.0;
                return l.qty;
            }
        }
        Models.CartLine l = new Models.CartLine();
        // Price, cost and stock are copied when the line is created, so later changes to the
        // product do not alter a line already in the cart.
        l.productId = p.id; l.name = p.name; l.price = p.price; l.cost = p.cost;
        l.qty = qty; l.stock = p.stock;
        cart.add(l);
        return qty;
    }

    // -------- Sauvegarde automatique locale --------
    /** Dossier des sauvegardes automatiques, visible par l'utilisateur. */
    public File autoBackupDir() {
        // getExternalFilesDir can return null when external storage is unavailable; internal
        // storage is then used.
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        File d = new File(dir, "Sauvegardes");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Une sauvegarde par jour, conservation des 7 dernières. */
    private void autoBackup() {
        new Thread(new Runnable() { @Override public void run() {
            try {
                // The first eight characters of Fmt.fileStamp() are the day key, used both in the
                // file name and in the last_auto_backup setting.
                String day = Fmt.fileStamp().substring(0, 8);
                if (day.equals(db.getSetting("last_auto_backup", ""))) return;
                // Checked after the day test so that an unconfigured shop writes no file and
                // records no day.
                if (!isSetupDone()) return; // base encore vide
                File dir = autoBackupDir();
                File out = new File(dir, "Auto_" + day + ".json");
                Backup.exportTo(App.this, new FileOutputStream(out));
                // The day is recorded only after export returned, so a failed export is retried at
                // the next start.
                db.setSetting("last_auto_backup", day);
                // Rotation : on garde les 7 plus récentes.
                File[] fs = dir.listFiles();
                if (fs != null) {
                    List<File> autos = new ArrayList<>();
                    for (File f : fs) if (f.getName().startsWith("Auto_")) autos.add(f);
                    File[] arr = autos.toArray(new File[0]);
                    Arrays.sort(arr); // nom = date => tri chronologique
                    // Keeps the last seven names in sorted order: with nine Auto_ files, indices 0
                    // and 1 are deleted; with seven or fewer, none are.
                    for (int i = 0; i < arr.length - 7; i++) arr[i].delete();
                }
            } catch (Exception ignored) { }
        }}).start();
    }
}
