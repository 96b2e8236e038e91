/*
 * Ties one device to a licence and runs the trial clock and the licence-server calls. A device
 * code is built from a hashed device identifier. A licence key is an ECDSA signature over that
 * code, so verify checks it offline against the embedded public key. Trial state, the stored key
 * and backup timestamps live in the app's settings through getSetting and setSetting. The network
 * methods share form, http and netError. Each returns null on success or a user-facing French
 * message on failure, and stores keys only through activate so a key is always checked before it
 * is saved.
 */
package com.cyvovex.commerce;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class License {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private License() {}

    /**
     * Every server call appends an action query such as "?a=compte" to this base.
     */
    public static final String SERVER = System.getProperty("commerce.licence.server", "https://licensing.example/commerce/");

    public static final int TRIAL_DAYS = 15;
    public static final String PRICE = "7 500 F";

    /* Public verification key (X.509, base64). Only the public half is
     * needed to check licence signatures. */
    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEQF1k3DIWYM785m8dotQ0uqrN4rIfw6g26m5OD8QNEH0MWaQ3WY3eA5IguxKm01v+2b515X/njn4kex+MPkwhRg==";

    /**
     * Filled on the first deviceCode call and reused for the rest of the process, including the
     * "INCONNU" failure value.
     */
    private static String cachedCode;

    /* ---- device identity ---------------------------------------------- */

    /* "ABCD-EFGH-JKLM" derived from ANDROID_ID (or a stored random fallback)
     * and the package name. */
    public static String deviceCode(Context c) {
        // Later calls skip both the settings lookup and the hash.
        if (cachedCode != null) return cachedCode;
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            // When ANDROID_ID is missing, a random id is made once and stored under "fallback_id",
            // so the code stays the same across restarts.
            id = App.get().db.getSetting("fallback_id", "");
            if (id.length() == 0) {
                id = Long.toHexString(System.nanoTime()) + Long.toHexString(new Random().nextLong());
                App.get().db.setSetting("fallback_id", id);
            }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(("SDC|" + id + "|com.cyvovex.commerce").getBytes("UTF-8"));
            StringBuilder s = new StringBuilder();
            // The first 12 hash bytes each pick one of 32 alphabet characters, with a dash before
            // bytes 4 and 8, giving 14 characters. For example, byte 0xC8 is 200, and 200 % 32 = 8
            // gives 'J'.
            for (int i = 0; i < 12; i++) {
                if (i > 0 && i % 4 == 0) s.append('-');
                // Since 256 is a multiple of 32, the modulo picks every character equally often.
                s.append(ALPHABET.charAt((h[i] & 0xff) % ALPHABET.length()));
            }
            cachedCode = s.toString();
        } catch (Exception e) {
            cachedCode = "INCONNU";
        }
        return cachedCode;
    }

    /**
     * 32 characters, without I, O, 0 and 1.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * The signed payload. A key matches only the one device code it was issued for.
     */
    static String message(String code) { return "CYVOVEX-COMMERCE|v1|" + code; }

    /* ---- key verification (fully offline) ----------------------------- */

    /* Accepts a base64url ECDSA signature of the device code, optionally
     * prefixed with "SDC1-". */
    public static boolean verify(String code, String key) {
        try {
            if (key == null) return false;
            // Keys pasted with spaces, line breaks or the "SDC1-" prefix still decode. Any
            // exception, such as bad base64 or a malformed signature, counts as invalid.
            key = key.trim().replace(" ", "").replace("\n", "");
            return verifyLong(code, key.startsWith("SDC1-") ? key.substring(5) : key);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean verifyLong(String code, String b64) throws Exception {
        // Keys are base64url with no padding. The public key uses standard base64.
        byte[] sig = Base64.decode(b64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        byte[] der = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        Signature ver = Signature.getInstance("SHA256withECDSA");
        ver.initVerify(pub);
        ver.update(message(code).getBytes("UTF-8"));
        return ver.verify(sig);
    }

    /* ---- local state ---------------------------------------------------
     * Trial countdown: the first start time and the highest clock value
     * seen. The later of the current clock and that value is used as "now",
     * so winding the system clock back does not extend the trial. */

    public static boolean isActivated(Context c) {
        // Runs a full signature check on every call. Nothing caches an activated flag.
        return verify(deviceCode(c), App.get().db.getSetting("license_key", ""));
    }

    public static boolean activate(Context c, String key) {
        // A null key fails here, so trim below only runs on non-null keys. The stored value may
        // keep inner spaces, because verify strips them again when reading.
        if (!verify(deviceCode(c), key)) return false;
        App.get().db.setSetting("license_key", key.trim());
        return true;
    }

    /* Call on every app start. */
    public static void touch() {
        Db d = App.get().db;
        long now = System.currentTimeMillis();
        // The trial start is written only once. last_seen only ever moves forward.
        if (d.getSetting("trial_start", "").length() == 0) d.setSetting("trial_start", String.valueOf(now));
        long last = parse(d.getSetting("last_seen", "0"));
        if (now > last) d.setSetting("last_seen", String.valueOf(now));
    }

    /**
     * Missing or malformed numbers read as 0.
     */
    private static long parse(String s) { try { return Long.parseLong(s); } catch (Exception e) { return 0; } }

    public static int trialDaysLeft() {
        Db d = App.get().db;
        long start = parse(d.getSetting("trial_start", "0"));
        // Before touch has run, the full trial is left.
        if (start == 0) return TRIAL_DAYS;
        long now = Math.max(System.currentTimeMillis(), parse(d.getSetting("last_seen", "0")));
        // Integer division counts whole days. Starting at day 0, 3.5 days later gives used = 3 and
        // left = 12, and 20 days later gives -5, clamped to 0.
        long used = (now - start) / (24L * 3600L * 1000L);
        if (now < start) used = TRIAL_DAYS; /* clock before trial start => trial over */
        long left = TRIAL_DAYS - used;
        return (int) Math.max(0, left);
    }

    /**
     * Locked only when there is no valid key and the trial is used up.
     */
    public static boolean isLocked(Context c) {
        return !isActivated(c) && trialDaysLeft() <= 0;
    }

    public static String payUrl(Context c) {
        // Only the shop name needs encoding. The device code is letters, digits and dashes.
        return SERVER + "?a=payer&d=" + deviceCode(c) + "&b=" + Uri.encode(App.get().shopName());
    }

    /* ---- server ops ---------------------------------------------------- */

    static String form(String... kv) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Takes its arguments as key/value pairs and ignores an odd trailing element. For example,
        // form("d","X","k","") gives "d=X&k=".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=')
              .append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Holds the status, the raw body and the X-SDC-Date header. json() turns an unreadable body
     * into an empty object, so callers fall back to their default message.
     */
    static class Resp { int code; byte[] body = new byte[0]; String date; JSONObject json() { try { return new JSONObject(new String(body, "UTF-8")); } catch (Exception e) { return new JSONObject(); } } }

    static Resp http(String method, String url, byte[] data, String ctype, String licenseKey) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(15000); con.setReadTimeout(60000);
            con.setRequestMethod(method);
            // The key header is sent only when the caller passes one. Of the calls shown, only
            // cloudBackup does.
            if (licenseKey != null) con.setRequestProperty("X-SDC-Key", licenseKey);
            if (data != null) {
                con.setDoOutput(true); con.setRequestProperty("Content-Type", ctype);
                // Sends the body with a fixed length instead of buffering it.
                con.setFixedLengthStreamingMode(data.length);
                OutputStream os = con.getOutputStream(); os.write(data); os.close();
            }
            Resp r = new Resp();
            r.code = con.getResponseCode(); r.date = con.getHeaderField("X-SDC-Date");
            // For status 400 and up the body comes from the error stream. If that stream is null,
            // the body stays empty.
            InputStream is = r.code >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while (is != null && (n = is.read(buf)) > 0) bos.write(buf, 0, n);
            r.body = bos.toByteArray();
            return r;
        } finally { con.disconnect(); }
    }

    static void saveAccount(JSONObject j) {
        Db d = App.get().db;
        // The recovery code is stored only when non-empty. phone and last_backup are stored
        // whenever their key is present, even if empty.
        if (j.optString("recovery").length() > 0) d.setSetting("lic_recovery", j.optString("recovery"));
        if (j.has("phone")) d.setSetting("lic_phone", j.optString("phone"));
        if (j.has("last_backup")) d.setSetting("lic_last_backup", j.optString("last_backup"));
    }

    public static String fetchAccount(Context c) {
        try {
            byte[] body = form("d", deviceCode(c), "k", App.get().db.getSetting("license_key", "")).getBytes("UTF-8");
            JSONObject j = http("POST", SERVER + "?a=compte", body, "application/x-www-form-urlencoded", null).json();
            if (!j.optBoolean("ok")) return j.optString("message", "Compte introuvable.");
            saveAccount(j);
            return null;
        } catch (Exception e) { return netError(e); }
    }

    public static String recover(Context c, String phone, String code) {
        try {
            byte[] body = form("d", deviceCode(c), "phone", phone, "recovery", code).getBytes("UTF-8");
            JSONObject j = http("POST", SERVER + "?a=recuperer", body, "application/x-www-form-urlencoded", null).json();
            if (!j.optBoolean("ok")) return j.optString("message", "Récupération impossible.");
            // A key from the server is saved only if it verifies against this device's code.
            if (!activate(c, j.optString("key"))) return "Clé reçue invalide pour cet appareil.";
            saveAccount(j);
            return null;
        } catch (Exception e) { return netError(e); }
    }

    public static String cloudBackup(Context c) {
        // Refused before any network work when the device is not activated.
        if (!isActivated(c)) return "Sauvegarde en ligne disponible après activation.";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Backup.exportTo(c, new GZIPOutputStream(bos));
            byte[] data = bos.toByteArray();
            JSONObject j = http("POST", SERVER + "?a=sauvegarde&d=" + deviceCode(c), data, "application/gzip", App.get().db.getSetting("license_key", "")).json();
            if (!j.optBoolean("ok")) return j.optString("message", "Sauvegarde refusée par le serveur.");
            // cloud_last records the local upload time, which autoCloudBackup uses for spacing.
            // lic_last_backup keeps the date the server reports.
            App.get().db.setSetting("cloud_last", String.valueOf(System.currentTimeMillis()));
            App.get().db.setSetting("lic_last_backup", j.optString("date"));
            return null;
        } catch (Exception e) { return netError(e); }
    }

    public static String cloudRestore(Context c) {
        try {
            byte[] body = form("d", deviceCode(c), "k", App.get().db.getSetting("license_key", "")).getBytes("UTF-8");
            Resp r = http("POST", SERVER + "?a=restaurer", body, "application/x-www-form-urlencoded", null);
            /* A gzip body starts with 0x1f; anything else is a JSON error. */
            if (r.code == 200 && r.body.length >= 2 && (r.body[0] & 0xff) == 0x1f) {
                Backup.importFrom(c, new GZIPInputStream(new ByteArrayInputStream(r.body)));
                // A restored backup counts as finished setup.
                App.get().db.setSetting("setup_done", "1");
                App.get().db.setSetting("cloud_last", String.valueOf(System.currentTimeMillis()));
                return null;
            }
            return r.json().optString("message", "Aucune sauvegarde en ligne.");
        } catch (UnknownHostException e) { return netError(e);
        } catch (SocketTimeoutException e) { return netError(e);
        } catch (ConnectException e) { return netError(e);
        } catch (Exception e) {
            String m = e.getMessage(); if (m == null) m = e.getClass().getSimpleName();
            return "Restauration impossible : " + m;
        }
    }

    public static String checkOnline(Context c) {
        HttpURLConnection con = null;
        try {
            // A plain GET with shorter timeouts than http. A body that is not JSON lands in the
            // generic catch.
            con = (HttpURLConnection) new URL(SERVER + "?a=licence&d=" + deviceCode(c)).openConnection();
            con.setConnectTimeout(12000); con.setReadTimeout(15000);
            con.setRequestProperty("Accept", "application/json");
            InputStream is = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while (is != null && (n = is.read(buf)) > 0) bos.write(buf, 0, n);
            JSONObject j = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
            // Success needs both ok and a key that verifies for this device.
            if (j.optBoolean("ok") && activate(c, j.optString("key"))) return null;
            String m = j.optString("message", "");
            return m.length() > 0 ? m : "Aucun paiement confirmé pour cet appareil pour le moment.";
        } catch (UnknownHostException e) { return netError(e);
        } catch (Exception e) {
            return "Vérification impossible pour le moment (" + e.getClass().getSimpleName() + "). Réessayez.";
        } finally { if (con != null) con.disconnect(); }
    }

    /* Backs up in the background at most every 6 hours once activated. */
    public static void autoCloudBackup(final Context c) {
        if (!isActivated(c)) return;
        long last = parse(App.get().db.getSetting("cloud_last", "0"));
        // 6 hours is 21,600,000 ms. cloud_last changes only after a successful upload, so a failed
        // upload is retried on the next call. A cloud_last later than the clock also counts as
        // recent.
        if (System.currentTimeMillis() - last < 6L * 3600L * 1000L) return;
        // Runs without blocking the caller, and the returned message is dropped.
        new Thread(new Runnable() { public void run() { cloudBackup(c); } }).start();
    }

    static String netError(Exception e) {
        // No host and refused connection share the offline message, timeouts get their own
        // message, and anything else shows its class name.
        if (e instanceof UnknownHostException || e instanceof ConnectException)
            return "Pas de connexion Internet. Activez les données mobiles ou le Wi-Fi puis réessayez.";
        if (e instanceof SocketTimeoutException)
            return "Le serveur met trop de temps à répondre. Réessayez.";
        return "Erreur réseau (" + e.getClass().getSimpleName() + "). Réessayez.";
    }
}
