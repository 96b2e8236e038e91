/*
 * Drives the account screens: recovering a licence from a Mobile Money number and recovery code,
 * restoring from or making an online backup, and showing the recovery code again. Each network
 * step goes through background, which shows a progress dialog the user cannot cancel, runs a Job
 * on a new thread and passes its error string (null on success) to a Done callback on the UI
 * thread. recoverFlow can lead into restoreFlow when the lic_last_backup setting is non-empty.
 * showRecovery calls License.fetchAccount before recoveryDialog only when no lic_recovery setting
 * is stored locally.
 */
package com.cyvovex.commerce;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Compte CyvoVex :
 *
 * - restaurer depuis la sauvegarde en ligne ;
 * - sauvegarder maintenant ;
 * - récupérer sa licence avec son numéro Mobile Money et son code ;
 * - réaffichage des informations de récupération.
 *
 * Toutes les opérations réseau passent par un fil d'arrière-plan avec
 * barre de progression, puis rendent la main sur l'interface.
 */
public final class Account {

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private Account() {}

    /**
     * Unit of work run off the UI thread; whatever it returns is handed unchanged to Done.onDone,
     * a non-null value being the message to show the user.
     */
    interface Job { String run(); }
    /**
     * Receives the Job result on the UI thread; a null error means the job succeeded.
     */
    interface Done { void onDone(String error); }

    /**
     * Affiche une barre de progression, exécute {@code job} hors du thread
     * principal, puis appelle {@code done} (sur le thread principal) avec
     * l'éventuel message d'erreur (null = succès).
     */
    static void background(final MainActivity activity, String label,
                           final Job job, final Done done) {
        // Indeterminate and not cancelable, so the user cannot dismiss the dialog while the job is
        // still running.
        final ProgressDialog pd = ProgressDialog.show(activity, null, label,
            true, false);
        // A new plain thread is started for each call, so two calls in a row each get their own
        // thread and their own dialog.
        new Thread(new Runnable() {
            @Override public void run() {
                final String err = job.run();
                // Switches back to the main thread so that the dialog and any views or new dialogs
                // opened by done are touched only from the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // dismiss can throw once the activity window is gone; the exception is
                        // swallowed so that done.onDone still runs.
                        try { pd.dismiss(); } catch (Exception e) { /* écran fermé */ }
                        done.onDone(err);
                    }
                });
            }
        }).start();
    }

    // -------- recueillir le numéro + le code puis récupérer la licence --------

    public static void recoverFlow(final MainActivity activity, final Runnable afterNoRestore) {
        LinearLayout wrap = Ui.vbox(activity);
        TextView hint = Ui.text(activity,
            "Utilisez le numéro Mobile Money qui a payé la licence et le "
                + "code de récupération reçu à l'activation (format XXXX-XXXX).",
            14, 0xFF6B7280, false);
        hint.setPadding(0, 0, 0, Ui.dp(activity, 12));
        wrap.addView(hint);

        final EditText ePhone = Ui.input(activity, "Ex : 76 00 00 00", InputType.TYPE_CLASS_PHONE);
        wrap.addView(Ui.field(activity, "Numéro de téléphone", ePhone));

        // Capitalisation flags only ask the keyboard for capitals; the filters below enforce them.
        final EditText eCode = Ui.input(activity, "XXXX-XXXX",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // AllCaps upper-cases whatever is typed, and LengthFilter(9) allows exactly the nine
        // characters of XXXX-XXXX including its hyphen.
        eCode.setFilters(new InputFilter[] { new InputFilter.AllCaps(),
            new InputFilter.LengthFilter(9) });
        wrap.addView(Ui.field(activity, "Code de récupération", eCode));

        // The device code is shown so a user who lost the recovery code can send it to support
        // instead.
        wrap.addView(Ui.text(activity,
            "Code perdu ? Envoyez votre code appareil ("
                + License.deviceCode(activity) + ") au support CyvoVex : il "
                + "transfère la licence pour vous.", 12, 0xFF6B7280, false));

        Ui.form(activity, "Récupérer ma licence", wrap, "Récupérer",
            new Ui.Validator() {
            // Returns false after marking a field with an error, and true once the recovery job
            // has been started in the background.
            @Override public boolean onOk() {
                final String phone = ePhone.getText().toString().trim();
                final String code = eCode.getText().toString().trim();
                // Only digits are counted: "76 00 00 00" gives 76000000, eight digits, and passes;
                // seven digits or fewer is rejected.
                if (phone.replaceAll("\\D", "").length() < 8) {
                    ePhone.setError("Numéro incomplet");
                    return false;
                }
                // Only letters and digits are counted, so "AB12-CD34" and "AB12CD34" both give
                // eight characters and pass; the hyphen is optional.
                if (code.replaceAll("[^A-Za-z0-9]", "").length() != 8) {
                    eCode.setError("8 caractères");
                    return false;
                }
                background(activity, "Récupération de la licence…",
                    new Job() {
                        @Override public String run() {
                            // phone and code are sent trimmed but otherwise as typed, spaces and
                            // hyphen included.
                            return License.recover(activity, phone, code);
                        }
                    }, new Done() {
                        @Override public void onDone(String err) {
                            if (err != null) {
                                Ui.info(activity, "Récupération", err);
                                return;
                            }
                            // Licence active. S'il existe une sauvegarde,
                            // proposer d'y restaurer les données.
                            final String last = App.get().db.getSetting("lic_last_backup", "");
                            if (last.length() == 0) {
                                Ui.info(activity, "Licence récupérée",
                                    "La licence est active sur ce téléphone. "
                                        + "Aucune sauvegarde en ligne n'a été "
                                        + "trouvée pour ce compte.");
                                // In both paths that skip restoring, afterNoRestore runs before
                                // refreshAfterLicence; choosing to restore runs neither of them.
                                if (afterNoRestore != null) afterNoRestore.run();
                                activity.refreshAfterLicence();
                                return;
                            }
                            // Not cancelable, so the user must pick one of the two buttons and one
                            // of the two follow-ups always runs.
                            new AlertDialog.Builder(activity)
                                .setTitle("Licence récupérée")
                                .setMessage("Une sauvegarde en ligne du " + last
                                    + " a été trouvée (produits, ventes, "
                                    + "crédits, dépenses, réglages).\n\n"
                                    + "La restaurer sur ce téléphone ?")
                                .setCancelable(false)
                                .setPositiveButton("Restaurer mes données",
                                    new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int w) {
                                        // ask is false because the user has just agreed to
                                        // restore, so no second confirmation is shown.
                                        restoreFlow(activity, false);
                                    }
                                })
                                .setNegativeButton("Plus tard",
                                    new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int w) {
                                        if (afterNoRestore != null) afterNoRestore.run();
                                        activity.refreshAfterLicence();
                                    }
                                })
                                .show();
                        }
                    });
                return true;
            }
        });
        ePhone.requestFocus();
    }

    // -------- restauration depuis la sauvegarde en ligne --------

    public static void restoreFlow(final MainActivity activity, boolean ask) {
        // With ask true only a confirmation dialog is shown; its button calls this method again
        // with false, and that second call does the download.
        if (ask) {
            Ui.confirm(activity, "Restaurer depuis le compte en ligne",
                "Les données de ce téléphone seront remplacées par la "
                    + "dernière sauvegarde en ligne" + lastLabel() + ". Continuer ?",
                "Restaurer", new Runnable() { @Override public void run() {
                    restoreFlow(activity, false);
                } });
            return;
        }
        // On success the activity reloads through onRestored; on failure only the error dialog is
        // shown.
        background(activity, "Téléchargement de vos données…",
            new Job() {
                @Override public String run() { return License.cloudRestore(activity); }
            }, new Done() {
                @Override public void onDone(String err) {
                    if (err != null) Ui.info(activity, "Restauration", err);
                    else activity.onRestored();
                }
            });
    }

    // -------- sauvegarde en ligne manuelle --------

    public static void backupNow(final MainActivity activity) {
        // Manual backup: the activity is refreshed after either outcome so the backup date shown
        // on screen can change.
        background(activity, "Sauvegarde en ligne…", new Job() {
            @Override public String run() { return License.cloudBackup(activity); }
        }, new Done() {
            @Override public void onDone(String err) {
                if (err != null) Ui.info(activity, "Sauvegarde en ligne", err);
                else Ui.toast(activity, "Données sauvegardées en ligne");
                activity.refresh();
            }
        });
    }

    /**
     * Builds the optional suffix for the confirmation text: a stored value X gives " (du X)", and
     * an empty setting gives "" so the sentence reads without parentheses.
     */
    static String lastLabel() {
        String last = App.get().db.getSetting("lic_last_backup", "");
        return last.length() > 0 ? " (du " + last + ")" : "";
    }

    // -------- réaffichage des informations de récupération --------

    public static void showRecovery(final MainActivity activity) {
        // A locally stored recovery code opens the dialog at once without any network call.
        String code = App.get().db.getSetting("lic_recovery", "");
        if (code.length() > 0) {
            recoveryDialog(activity);
            return;
        }
        // Sinon : on va les chercher sur le serveur.
        background(activity, "Récupération des informations du compte…",
            new Job() {
                @Override public String run() { return License.fetchAccount(activity); }
            }, new Done() {
                @Override public void onDone(String err) {
                    if (err != null) Ui.info(activity, "Compte", err);
                    else recoveryDialog(activity);
                }
            });
    }

    /**
     * Reads the code and phone from settings at each call, so it shows whatever is stored at that
     * moment.
     */
    static void recoveryDialog(final MainActivity activity) {
        final String code = App.get().db.getSetting("lic_recovery", "");
        final String phone = App.get().db.getSetting("lic_phone", "");
        LinearLayout wrap = Ui.vbox(activity);
        wrap.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), Ui.dp(activity, 8));

        // Large bold monospace text keeps characters that look alike easy to tell apart when
        // copied onto paper.
        TextView codeView = Ui.text(activity, code, 30, 0xFF111827, true);
        codeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeView.setGravity(Gravity.CENTER);
        codeView.setBackground(Ui.bg(0xFFFEF3E2, Ui.dp(activity, 12), 0, 0));
        codeView.setPadding(0, Ui.dp(activity, 14), 0, Ui.dp(activity, 14));
        wrap.addView(codeView, Ui.lpMW());

        // The phone line is added only when a phone number is stored.
        if (phone.length() > 0) {
            TextView ph = Ui.text(activity, "Numéro du compte : " + phone, 15,
                0xFF111827, true);
            ph.setPadding(0, Ui.dp(activity, 12), 0, 0);
            wrap.addView(ph);
        }
        TextView note = Ui.text(activity,
            "Notez ce code et ce numéro sur papier. En cas de perte ou de "
                + "changement de téléphone : installez CyvoVex Commerce, touchez "
                + "« Récupérer mon compte », puis saisissez-les. La licence et "
                + "toutes vos données reviennent.", 14, 0xFF6B7280, false);
        note.setPadding(0, Ui.dp(activity, 10), 0, 0);
        wrap.addView(note);

        // -1 is MATCH_PARENT for the width; the button is 46dp tall, with margin values 0, 12, 0,
        // 0 passed to Ui.margins.
        LinearLayout.LayoutParams lp =
            Ui.margins(new LinearLayout.LayoutParams(-1, Ui.dp(activity, 46)), activity, 0, 12, 0, 0);
        wrap.addView(Ui.button(activity, "Copier le code", "file", 4, new View.OnClickListener() {
            @Override public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied clip is labelled "Code de récupération" and holds the same code
                // string shown in the dialog.
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Code de récupération", code));
                Ui.toast(activity, "Code copié");
            }
        }), lp);

        // The positive button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
            .setTitle("Code de récupération")
            .setView(wrap)
            .setPositiveButton("C'est noté", null)
            .show();
    }
}
