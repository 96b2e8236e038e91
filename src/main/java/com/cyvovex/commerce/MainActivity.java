/*
 * The launcher activity and the host of every screen. One FrameLayout holds the page (the lock
 * screen, the licence view, or the top bar, trial banner, tab row and current screen) with the
 * scanner laid over it while open. Screens are kept by key so their filters survive each
 * refresh(), which rebuilds the page from the licence state, the login flags and the current key.
 * It also runs the PIN checks, the camera and Bluetooth permission steps, the menu jobs that no
 * screen reaches (settings, PINs, backups, account, activation, logout) and the file restore.
 */
package com.cyvovex.commerce;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Activité principale : écran de verrouillage, navigation, licence, scanner et menu. */
public class MainActivity extends Activity {

    private static final int REQ_CAMERA = 1, REQ_BT = 2, REQ_RESTORE = 3;
    private static final int PIN_TYPE = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    /** Clés des écrans, dans l'ordre des onglets. */
    private static final String[] KEYS = {"dashboard", "pos", "stock", "customers", "sales", "expenses"};

    private FrameLayout root;
    private FrameLayout page;
    private final Map<String, Screen> screens = new HashMap<>();
    private String currentKey = "dashboard";
    /** Vrai quand l'écran d'activation est ouvert pendant l'essai (bandeau ou menu). */
    private boolean licenceOpen = false;
    private ScannerView scanner;
    private Runnable pendingCamera, pendingBt;

    private final Runnable refresher = new Runnable() { public void run() { refresh(); } };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        page = new FrameLayout(this);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        License.touch();
        start();
    }

    /** Premier lancement : réglages de la boutique (sauf si l'essai est terminé), puis la page. */
    private void start() {
        if (!License.isLocked(this) && !App.get().isSetupDone()) SetupDialog.show(this, true, refresher);
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) scanner.onHostResume();
        if (LicenseView.awaitingPayment) LicenseView.checkNow(this, true);
        License.autoCloudBackup(this);
    }

    @Override
    protected void onPause() {
        if (scanner != null) scanner.onHostPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (scanner != null) scanner.close();
        else if (App.get().loggedIn && !licenceOpen && !"dashboard".equals(currentKey)) navigate("dashboard");
        else super.onBackPressed();
    }

    // -------- pages --------

    /** Reconstruit la page : licence expirée, écran d'activation, verrouillage ou écran courant. */
    public void refresh() {
        View v;
        if (License.isLocked(this)) v = LicenseView.build(this, true, null);
        else if (licenceOpen) v = LicenseView.build(this, false, new Runnable() {
            public void run() { licenceOpen = false; refresh(); } });
        else if (!App.get().loggedIn) v = lockView();
        else v = screenPage();
        page.removeAllViews();
        page.addView(v, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Ouvre un écran par sa clé ; un écran réservé demande d'abord le PIN propriétaire. */
    public void navigate(final String key) {
        Runnable go = new Runnable() { public void run() { currentKey = key; refresh(); } };
        if (screen(key).ownerOnly()) requireOwner(go);
        else go.run();
    }

    private Screen screen(String key) {
        Screen s = screens.get(key);
        if (s == null) {
            if ("pos".equals(key)) s = new PosScreen(this);
            else if ("stock".equals(key)) s = new ProductsScreen(this);
            else if ("customers".equals(key)) s = new CustomersScreen(this);
            else if ("sales".equals(key)) s = new SalesScreen(this);
            else if ("expenses".equals(key)) s = new ExpensesScreen(this);
            else s = new DashboardScreen(this);
            screens.put(key, s);
        }
        return s;
    }

    private View screenPage() {
        boolean owner = App.get().owner;
        Screen s = screen(currentKey);
        LinearLayout col = Ui.vbox(this);

        // Barre du haut : écran courant, mode (« Caissier » ouvre la saisie du PIN), menu
        LinearLayout bar = Ui.hbox(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF0B5CAD);
        bar.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        bar.addView(Ui.icon(this, s.icon(), Color.WHITE, 22));
        bar.addView(Ui.space(this, 10, 1));
        bar.addView(Ui.ellipsize(Ui.text(this, s.title(), 18, Color.WHITE, true), 1), Ui.lpW(1));
        TextView mode = Ui.text(this, owner ? "Propriétaire" : "Caissier", 13, Color.WHITE, true);
        mode.setBackground(Ui.bg(0x33FFFFFF, Ui.dp(this, 14), 0, 0));
        mode.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        if (!owner) mode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { requireOwner(refresher); } });
        bar.addView(mode);
        bar.addView(Ui.space(this, 8, 1));
        bar.addView(Ui.iconButton(this, "menu", Color.WHITE, 0x22FFFFFF, new View.OnClickListener() {
            public void onClick(View v) { menu(); } }));
        col.addView(bar, Ui.lpMW());

        // Bandeau d'essai
        if (!License.isActivated(this)) {
            int days = License.trialDaysLeft();
            LinearLayout banner = Ui.hbox(this);
            banner.setGravity(Gravity.CENTER_VERTICAL);
            banner.setBackgroundColor(0xFFFEF3E2);
            banner.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
            banner.addView(Ui.icon(this, "key", 0xFFB45309, 18));
            banner.addView(Ui.space(this, 8, 1));
            banner.addView(Ui.text(this, "Essai gratuit : " + days + " jour" + (days > 1 ? "s" : "")
                    + " restant" + (days > 1 ? "s" : ""), 14, 0xFFB45309, true), Ui.lpW(1));
            banner.addView(Ui.text(this, "Activer", 14, 0xFF0B5CAD, true));
            banner.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { licenceOpen = true; refresh(); } });
            col.addView(banner, Ui.lpMW());
        }

        // Onglets des écrans
        LinearLayout tabs = Ui.hbox(this);
        tabs.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        for (final String k : KEYS) {
            Screen ts = screen(k);
            boolean on = k.equals(currentKey);
            int c = on ? 0xFF0B5CAD : 0xFF6B7280;
            LinearLayout tab = Ui.hbox(this);
            tab.setGravity(Gravity.CENTER_VERTICAL);
            tab.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
            tab.addView(Ui.icon(this, ts.icon(), c, 18));
            tab.addView(Ui.space(this, 6, 1));
            tab.addView(Ui.text(this, ts.title(), 14, c, true));
            Ui.ripple(tab, on ? 0xFFE6F0FA : 0xFFFFFFFF, Ui.dp(this, 18), 0, 0);
            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { navigate(k); } });
            tabs.addView(tab, Ui.margins(new LinearLayout.LayoutParams(-2, -2), this, 0, 0, 6, 0));
        }
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setBackgroundColor(0xFFFFFFFF);
        hs.addView(tabs);
        col.addView(hs, Ui.lpMW());

        col.addView(s.build(), new LinearLayout.LayoutParams(-1, 0, 1));
        return col;
    }

    /** Écran de verrouillage : PIN propriétaire, ou entrée vendeur (avec son PIN s'il en a un). */
    private View lockView() {
        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        sc.setBackgroundColor(0xFFF2F4F7);
        LinearLayout wrap = Ui.vbox(this);
        wrap.setGravity(Gravity.CENTER);
        sc.addView(wrap);
        LinearLayout card = Ui.card(this);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(Ui.iconBadge(this, "lock", 0xFF0B5CAD, 0xFFE6F0FA, 64));
        TextView shop = Ui.text(this, App.get().shopName(), 22, 0xFF111827, true);
        shop.setGravity(Gravity.CENTER);
        shop.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4));
        card.addView(shop);
        card.addView(Ui.text(this, "Saisissez votre code PIN", 14, 0xFF6B7280, false));
        final EditText pin = Ui.input(this, "Code PIN", PIN_TYPE);
        pin.setGravity(Gravity.CENTER);
        card.addView(pin, Ui.margins(Ui.lpMW(), this, 0, 16, 0, 0));
        card.addView(Ui.button(this, "Entrer (propriétaire)", "key", 0, new View.OnClickListener() {
            public void onClick(View v) {
                if (!App.get().checkPin(pin.getText().toString())) { pin.setError("Code PIN incorrect"); return; }
                App.get().login(true);
                currentKey = "dashboard";
                refresh();
            }}), Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)), this, 0, 12, 0, 0));
        card.addView(Ui.button(this, "Entrer comme " + App.get().sellerName(), "user", 4, new View.OnClickListener() {
            public void onClick(View v) {
                if (App.get().sellerHasPin() && !App.get().checkSellerPin(pin.getText().toString())) {
                    pin.setError("Code PIN vendeur incorrect");
                    return;
                }
                App.get().login(false);
                currentKey = "dashboard";
                refresh();
            }}), Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)), this, 0, 10, 0, 0));
        int m = Ui.dp(this, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Ui.isCompact(this) ? -1 : Ui.dp(this, 420), -2);
        lp.setMargins(m, m, m, m);
        wrap.addView(card, lp);
        return sc;
    }

    // -------- PIN propriétaire --------

    /** Exécute l'action en propriétaire ; sinon demande le PIN, connecte en propriétaire puis l'exécute. */
    public void requireOwner(final Runnable action) {
        if (App.get().owner) { action.run(); return; }
        LinearLayout box = Ui.vbox(this);
        final EditText pin = Ui.input(this, "Code PIN", PIN_TYPE);
        box.addView(Ui.field(this, "Code PIN du propriétaire", pin));
        Ui.form(this, "Accès propriétaire", box, "Valider", new Ui.Validator() { public boolean onOk() {
            if (!App.get().checkPin(pin.getText().toString())) { pin.setError("Code PIN incorrect"); return false; }
            App.get().login(true);
            refresh();
            action.run();
            return true;
        }});
        pin.requestFocus();
    }

    // -------- licence et restauration --------

    /** Une clé vient d'être acceptée. */
    public void onActivated() {
        Ui.toastLong(this, "Licence activée. Merci !");
        licenceOpen = false;
        start();
    }

    /** Licence récupérée sur ce téléphone (sans restauration des données). */
    public void refreshAfterLicence() {
        licenceOpen = false;
        refresh();
    }

    /** Une sauvegarde vient de remplacer les données : tout est rechargé. */
    public void onRestored() {
        App.get().loadCurrency();
        App.get().ensureWalkIn();
        App.get().cart.clear();
        screens.clear();
        licenceOpen = false;
        Ui.toast(this, "Données restaurées");
        refresh();
    }

    // -------- scanner et Bluetooth --------

    /** Ouvre le scanner plein écran une fois la caméra autorisée. */
    public void openScanner(final String title, final boolean continuous, final ScannerView.Listener listener) {
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingCamera = new Runnable() { public void run() { openScanner(title, continuous, listener); } };
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            return;
        }
        scanner = new ScannerView(this, title, continuous, new ScannerView.Listener() {
            public void onCode(String code) { listener.onCode(code); }
            public void onClosed() { scanner = null; listener.onClosed(); }
        });
        root.addView(scanner, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Le scanner ouvert, ou null. */
    public ScannerView scanner() { return scanner; }

    /** Demande BLUETOOTH_CONNECT quand le système l'exige, puis exécute l'action. */
    public void withBluetooth(Runnable action) {
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            pendingBt = action;
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT);
            return;
        }
        action.run();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        Runnable r = req == REQ_CAMERA ? pendingCamera : req == REQ_BT ? pendingBt : null;
        if (req == REQ_CAMERA) pendingCamera = null;
        if (req == REQ_BT) pendingBt = null;
        if (r == null) return;
        if (ok) r.run();
        else Ui.toastLong(this, req == REQ_CAMERA ? "Autorisez l'appareil photo pour scanner les codes-barres."
                : "Autorisez le Bluetooth pour imprimer.");
    }

    // -------- menu --------

    private void menu() {
        final List<String> items = new ArrayList<>();
        items.add("Réglages de la boutique");
        items.add("Code PIN propriétaire");
        items.add("Vendeur : nom et code PIN");
        items.add("Sauvegarder dans un fichier");
        items.add("Restaurer depuis un fichier");
        items.add("Sauvegarde en ligne");
        items.add("Restaurer depuis le compte en ligne");
        items.add("Code de récupération du compte");
        if (!License.isActivated(this)) items.add("Activer la licence");
        items.add("Verrouiller (changer d'utilisateur)");
        Ui.choose(this, App.get().shopName(), items.toArray(new String[0]), new Ui.Choice() {
            public void onChoice(int which) {
                final String it = items.get(which);
                if (it.startsWith("Activer")) { licenceOpen = true; refresh(); }
                else if (it.startsWith("Verrouiller")) { App.get().logout(); currentKey = "dashboard"; refresh(); }
                else requireOwner(new Runnable() { public void run() { menuJob(it); } });
            }
        });
    }

    private void menuJob(String it) {
        switch (it) {
            case "Réglages de la boutique": SetupDialog.show(this, false, refresher); break;
            case "Code PIN propriétaire": ownerPin(); break;
            case "Vendeur : nom et code PIN": seller(); break;
            case "Sauvegarder dans un fichier":
                try {
                    File f = new File(ShareProvider.shareDir(this), "Sauvegarde_" + Fmt.fileStamp() + ".json");
                    Backup.exportTo(this, new FileOutputStream(f));
                    ShareProvider.share(this, f, "application/json", "Sauvegarde de la boutique");
                } catch (Exception e) { Ui.toastLong(this, "Erreur : " + e.getMessage()); }
                break;
            case "Restaurer depuis un fichier":
                Ui.confirm(this, "Restaurer depuis un fichier",
                        "Les données de ce téléphone seront remplacées par celles du fichier choisi. Continuer ?",
                        "Choisir le fichier", new Runnable() { public void run() {
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("*/*");
                            try { startActivityForResult(i, REQ_RESTORE); }
                            catch (Exception e) { Ui.toast(MainActivity.this, "Aucun gestionnaire de fichiers"); }
                        }});
                break;
            case "Sauvegarde en ligne": Account.backupNow(this); break;
            case "Restaurer depuis le compte en ligne": Account.restoreFlow(this, true); break;
            case "Code de récupération du compte": Account.showRecovery(this); break;
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_RESTORE || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            Backup.importFrom(this, getContentResolver().openInputStream(data.getData()));
            onRestored();
        } catch (Exception e) {
            Ui.info(this, "Restauration", "Fichier illisible : " + e.getMessage());
        }
    }

    private void ownerPin() {
        LinearLayout box = Ui.vbox(this);
        final EditText p1 = Ui.input(this, "Nouveau code", PIN_TYPE);
        final EditText p2 = Ui.input(this, "Répétez le code", PIN_TYPE);
        box.addView(Ui.field(this, "Nouveau code PIN propriétaire", p1));
        box.addView(Ui.field(this, "Confirmation", p2));
        Ui.form(this, "Code PIN propriétaire", box, "Enregistrer", new Ui.Validator() { public boolean onOk() {
            String a = p1.getText().toString().trim();
            if (a.length() < 4) { p1.setError("4 chiffres minimum"); return false; }
            if (!a.equals(p2.getText().toString().trim())) { p2.setError("Les codes ne correspondent pas"); return false; }
            App.get().setPin(a);
            Ui.toast(MainActivity.this, "Code PIN enregistré");
            return true;
        }});
    }

    private void seller() {
        LinearLayout box = Ui.vbox(this);
        final EditText name = Ui.input(this, "Vendeur", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setText(App.get().db.getSetting("seller_name", ""));
        final EditText pin = Ui.input(this, "Vide = entrée sans code", PIN_TYPE);
        box.addView(Ui.field(this, "Nom du vendeur", name));
        box.addView(Ui.field(this, "Code PIN du vendeur", pin));
        Ui.form(this, "Vendeur", box, "Enregistrer", new Ui.Validator() { public boolean onOk() {
            App.get().db.setSetting("seller_name", name.getText().toString().trim());
            App.get().setSellerPin(pin.getText().toString().trim());
            Ui.toast(MainActivity.this, "Profil vendeur enregistré");
            refresh();
            return true;
        }});
    }
}
