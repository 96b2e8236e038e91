/*
 * Builds the scrollable activation screen and handles activation, either by an online payment
 * check or by a pasted key. The header colours, badge and texts depend on whether the trial has
 * expired. Below it come a plan card and three action buttons, then a card with the device code
 * and manual-key actions, and finally either a data backup button (expired) or a link to continue
 * the trial. The shared awaitingPayment flag is raised when the payment page is launched and
 * cleared when that launch fails or when checkNow succeeds. Both checkNow and enterKey end by
 * calling the activity's onActivated, and only after activation has succeeded.
 */
package com.cyvovex.commerce;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/** Écran d'activation / fin d'essai (paiement dans le navigateur, puis activation
 *  automatique ou par clé).
 */
public final class LicenseView {

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private LicenseView() {}

    /** Vrai entre l'ouverture de la page de paiement et l'activation. */
    public static boolean awaitingPayment = false;

    /** @param expired vrai si l'essai est terminé. @param onClose null = pas de fermeture possible. */
    public static View build(final MainActivity a, boolean expired, final Runnable onClose) {
        ScrollView sc = new ScrollView(a);
        // Fill-viewport stretches the content to full height when it is shorter than the screen,
        // so the background covers everything.
        sc.setFillViewport(true);
        sc.setBackgroundColor(0xFFF2F4F7);
        LinearLayout root = Ui.vbox(a);
        sc.addView(root);

        // En-tête
        LinearLayout head = Ui.vbox(a);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        head.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                expired ? new int[]{0xFF7F1D1D, 0xFFB91C1C} : new int[]{0xFF083F78, 0xFF0B5CAD}));
        head.setPadding(Ui.dp(a, 24), Ui.dp(a, 28), Ui.dp(a, 24), Ui.dp(a, 28));
        if (onClose != null) {
            LinearLayout cRow = Ui.hbox(a);
            cRow.addView(Ui.flex(a));
            cRow.addView(Ui.iconButton(a, "close", 0xFFFFFFFF, 0x22FFFFFF,
                    new View.OnClickListener() { public void onClick(View v) { onClose.run(); } }));
            head.addView(cRow, Ui.lpMW());
        }
        head.addView(Ui.iconBadge(a, expired ? "lock" : "key",
                expired ? 0xFFB91C1C : 0xFF0B5CAD, Color.WHITE, 64));
        // The day count is only shown when not expired. The plural "s" is added when days > 1: 3
        // gives "3 jours restants", while 1 and 0 stay singular.
        int days = License.trialDaysLeft();
        TextView tt = Ui.text(a, expired ? "Votre essai gratuit est terminé"
                : "Essai gratuit : " + days + " jour" + (days > 1 ? "s" : "") + " restant" + (days > 1 ? "s" : ""),
                21, Color.WHITE, true);
        tt.setGravity(Gravity.CENTER);
        tt.setPadding(0, Ui.dp(a, 14), 0, Ui.dp(a, 4));
        head.addView(tt);
        TextView st = Ui.text(a, expired
                ? "Vos données sont conservées. Activez Nordel Caisse pour continuer à vendre."
                : "Activez dès maintenant pour ne jamais être interrompu.", 14, 0xDDFFFFFF, false);
        st.setGravity(Gravity.CENTER);
        head.addView(st);
        root.addView(head, Ui.lpMW());

        LinearLayout body = Ui.vbox(a);
        int pad = Ui.dp(a, 16);
        body.setPadding(pad, pad, pad, Ui.dp(a, 24));
        // The body is full width on compact screens, and otherwise a fixed 560 dp column centred
        // under the header.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                Ui.isCompact(a) ? ViewGroup.LayoutParams.MATCH_PARENT : Ui.dp(a, 560),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(body, bp);

        // Formule
        LinearLayout plan = Ui.card(a);
        LinearLayout prow = Ui.hbox(a);
        LinearLayout pl = Ui.vbox(a);
        pl.addView(Ui.text(a, "ACTIVATION À VIE", 12, 0xFF15803D, true));
        pl.addView(Ui.text(a, "7 500 F", 30, 0xFF111827, true));
        pl.addView(Ui.text(a, "Paiement unique, sans abonnement", 13, 0xFF6B7280, false));
        prow.addView(pl, Ui.lpW(1));
        prow.addView(Ui.iconBadge(a, "check", 0xFF15803D, 0xFFE7F6EC, 48));
        plan.addView(prow);
        String[] feats = {"Caisse, scanner, stock et crédits sans limite",
                "Mises à jour gratuites", "Fonctionne toujours 100 % hors-ligne"};
        for (String f : feats) {
            LinearLayout fr = Ui.hbox(a);
            fr.setPadding(0, Ui.dp(a, 8), 0, 0);
            fr.addView(Ui.icon(a, "check", 0xFF15803D, 18));
            fr.addView(Ui.space(a, 8, 1));
            fr.addView(Ui.text(a, f, 14, 0xFF111827, false), Ui.lpW(1));
            plan.addView(fr, Ui.lpMW());
        }
        body.addView(plan, Ui.lpMW());

        // Paiement (ouvre la page de paiement dans le navigateur)
        View pay = Ui.button(a, "Payer 7 500 F (Orange Money, Moov, Wave)", "money", 3,
                new View.OnClickListener() { public void onClick(View v) {
                    // The flag is raised before launching the browser so it is already true once
                    // the app goes to the background. The catch lowers it again, so a failed
                    // launch (for example, no app handles the VIEW intent) does not leave it set.
                    try {
                        awaitingPayment = true;
                        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(License.payUrl(a))));
                        Ui.toastLong(a, "Après le paiement, revenez dans l'application : l'activation est automatique.");
                    } catch (Exception ex) {
                        awaitingPayment = false;
                        Ui.toast(a, "Aucun navigateur disponible");
                    }
                }});
        body.addView(pay, Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(a, 56)), a, 0, 16, 0, 0));

        // Non-silent check: shows a blocking progress dialog and, on failure, the error message.
        body.addView(Ui.button(a, "J'ai payé : vérifier mon activation", "check", 1,
                new View.OnClickListener() { public void onClick(View v) { checkNow(a, false); } }),
                Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(a, 52)), a, 0, 10, 0, 0));

        body.addView(Ui.button(a, "Récupérer ma licence (nouveau téléphone)", "swap", 4,
                new View.OnClickListener() { public void onClick(View v) {
                    Account.recoverFlow(a, null);
                }}),
                Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(a, 52)), a, 0, 10, 0, 0));

        // Code appareil + activation hors ligne (paiement manuel)
        final String code = License.deviceCode(a);
        LinearLayout keyBox = Ui.card(a);
        keyBox.addView(Ui.text(a, "Code de cet appareil", 13, 0xFF6B7280, true));
        LinearLayout codeRow = Ui.hbox(a);
        TextView codeTv = Ui.text(a, code, 22, 0xFF111827, true);
        codeTv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // Selectable text lets the user copy the code by hand in addition to using the copy
        // button.
        codeTv.setTextIsSelectable(true);
        codeRow.addView(codeTv, Ui.lpW(1));
        codeRow.addView(Ui.iconButton(a, "file", 0xFF0B5CAD, 0xFFE6F0FA,
                new View.OnClickListener() { public void onClick(View v) {
                    ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                    // A missing clipboard service is skipped without an error, but the
                    // confirmation toast is still shown.
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Code appareil", code));
                    Ui.toast(a, "Code copié");
                }}));
        keyBox.addView(codeRow, Ui.margins(Ui.lpMW(), a, 0, 6, 0, 0));
        TextView kh = Ui.text(a, "Paiement manuel (Orange Money, dépôt) : envoyez ce code au support Nordel. Vous recevrez une clé d'activation à coller ci-dessous.",
                13, 0xFF6B7280, false);
        kh.setPadding(0, Ui.dp(a, 8), 0, 0);
        keyBox.addView(kh);
        LinearLayout kbtns = Ui.hbox(a);
        kbtns.setPadding(0, Ui.dp(a, 12), 0, 0);
        kbtns.addView(Ui.button(a, "Envoyer mon code", "message", 4, new View.OnClickListener() {
            public void onClick(View v) {
                // Plain-text share through a chooser. The message embeds the shop name and the
                // device code, so the recipient can identify both.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, "Bonjour Nordel, je souhaite activer Nordel Caisse (7 500 F).\n"
                        + "Boutique : " + App.get().shopName() + "\nCode appareil : " + code);
                a.startActivity(Intent.createChooser(send, "Envoyer le code (WhatsApp…)"));
            }}), new LinearLayout.LayoutParams(0, Ui.dp(a, 48), 1));
        kbtns.addView(Ui.space(a, 8, 1));
        kbtns.addView(Ui.button(a, "Entrer une clé", "key", 4, new View.OnClickListener() {
            public void onClick(View v) { enterKey(a); }}), new LinearLayout.LayoutParams(0, Ui.dp(a, 48), 1));
        keyBox.addView(kbtns, Ui.lpMW());
        body.addView(keyBox, Ui.margins(Ui.lpMW(), a, 0, 16, 0, 0));

        // Fin : sauvegarde avant de quitter / continuer l'essai
        if (expired) {
            body.addView(Ui.button(a, "Sauvegarder mes données", "download", 1,
                    new View.OnClickListener() { public void onClick(View v) {
                        try {
                            // The file gets a timestamped name in the share directory and is
                            // written, then shared as JSON. Any failure in creation, export or
                            // sharing lands in the catch and is shown with the exception message.
                            File f = new File(ShareProvider.shareDir(a),
                                    "NordelCaisse_" + Fmt.fileStamp() + ".json");
                            Backup.exportTo(a, new FileOutputStream(f));
                            ShareProvider.share(a, f, "application/json", "Sauvegarde Nordel Caisse");
                        } catch (Exception e) { Ui.toastLong(a, "Erreur : " + e.getMessage()); }
                    }}),
                    Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(a, 50)), a, 0, 16, 0, 0));
        } else if (onClose != null) {
            TextView later = Ui.text(a, "Continuer l'essai gratuit", 15, 0xFF0B5CAD, true);
            later.setGravity(Gravity.CENTER);
            later.setPadding(0, Ui.dp(a, 18), 0, Ui.dp(a, 6));
            later.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onClose.run(); } });
            body.addView(later, Ui.lpMW());
        }

        return sc;
    }

    /**
     * Opens a form with a multi-line monospace key field and a paste button. The validator returns
     * false after putting an error on the field, and true only once the key has activated the app.
     */
    static void enterKey(final MainActivity a) {
        LinearLayout box = Ui.vbox(a);
        final EditText in = Ui.input(a, "SDC1-…",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        in.setSingleLine(false);
        in.setMinLines(3);
        in.setTypeface(Typeface.MONOSPACE);
        box.addView(Ui.field(a, "Clé d'activation reçue", in));
        box.addView(Ui.button(a, "Coller", "file", 4, new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                // Checks that there is a clip with at least one item before reading item 0.
                // coerceToText may return null, in which case the field is left as is; otherwise
                // the text is trimmed.
                if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
                    CharSequence t = cm.getPrimaryClip().getItemAt(0).coerceToText(a);
                    if (t != null) in.setText(t.toString().trim());
                }
            }}), new LinearLayout.LayoutParams(-2, Ui.dp(a, 44)));
        Ui.form(a, "Activer Nordel Caisse", box, "Activer", new Ui.Validator() { public boolean onOk() {
            String k = in.getText().toString();
            // Tolère un couper-coller partiel : extrait la clé même entourée de bruit
            int s = k.indexOf("SDC1-");
            if (s >= 0) k = k.substring(s).split("\\s")[0];
            if (!License.activate(a, k)) {
                // The device code is included in the error so the user can check that the key was
                // issued for this device.
                in.setError("Clé invalide pour cet appareil (" + License.deviceCode(a) + ")");
                return false;
            }
            a.onActivated();
            return true;
        }});
    }

    /** Vérification du paiement en ligne, en arrière-plan. */
    public static void checkNow(final MainActivity a, final boolean silent) {
        final ProgressDialog pd = silent ? null
                : ProgressDialog.show(a, null, "Vérification du paiement…", true, false);
        // The online check runs off the main thread, and the result is handed back with
        // runOnUiThread. A null result means success; otherwise it is the message to show.
        new Thread(new Runnable() { public void run() {
            final String err = License.checkOnline(a);
            a.runOnUiThread(new Runnable() { public void run() {
                // dismiss can throw if the dialog's window is no longer attached (for example, the
                // activity has finished). The exception is ignored so the result is still handled.
                if (pd != null) try { pd.dismiss(); } catch (Exception ignore) {}
                if (err == null) { awaitingPayment = false; a.onActivated(); }
                else if (!silent) Ui.info(a, "Activation", err);
            }});
        }}).start();
    }
}
