/*
 * Static formatting and parsing helpers. Money is a long in hundredths of the currency unit, shown
 * with `decimals` places, a comma as decimal mark, thousands grouped by a plain space and the
 * currency after the amount. Quantities are doubles shown without useless zeros. Dates use the
 * local time zone, weeks start on Monday.
 */
package com.cyvovex.commerce;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Formats : montants, quantités, dates. */
public final class Fmt {
    private Fmt() {}

    /** Devise affichée après les montants, et nombre de décimales affichées. */
    public static String currency = "FCFA";
    public static int decimals = 0;

    /** Montant avec la devise : 150000 -> « 1 500 FCFA ». */
    public static String money(long v) { return amount(v) + " " + currency; }

    /** Montant sans la devise, arrondi à `decimals` places, milliers séparés par une espace. */
    public static String amount(long v) {
        BigDecimal b = BigDecimal.valueOf(Math.abs(v), 2).setScale(decimals, RoundingMode.HALF_UP);
        String s = b.toPlainString();
        int dot = s.indexOf('.');
        String ip = dot < 0 ? s : s.substring(0, dot);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ip.length(); i++) {
            if (i > 0 && (ip.length() - i) % 3 == 0) sb.append(' ');
            sb.append(ip.charAt(i));
        }
        if (dot >= 0) sb.append(',').append(s.substring(dot + 1));
        return (v < 0 ? "-" : "") + sb;
    }

    /** Texte remis dans un champ de saisie : valeur exacte, point décimal, sans zéros inutiles. */
    public static String moneyInput(long v) {
        return trimZeros(BigDecimal.valueOf(v, 2).toPlainString());
    }

    /** Montant saisi (virgule ou point, espaces ignorées) en centièmes ; négatif si ce n'est pas un montant. */
    public static long parseMoney(String s) {
        String t = s.replaceAll("[\\s\\u00a0\\u202f]", "").replace(',', '.');
        if (!t.matches("\\d+(\\.\\d*)?|\\.\\d+")) return -1;
        try {
            return new BigDecimal(t).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (ArithmeticException e) { return -1; }
    }

    /** Quantité sans zéros inutiles : 3, 1,5, 0,25. */
    public static String qty(double q) {
        return trimZeros(String.format(Locale.FRANCE, "%.3f", q));
    }

    /** Quantité saisie (virgule ou point) ; NaN si le texte n'est pas un nombre. */
    public static double parseQty(String s) {
        String t = s.trim().replace(',', '.');
        if (!t.matches("\\d+(\\.\\d*)?|\\.\\d+")) return Double.NaN;
        return Double.parseDouble(t);
    }

    /** Retire les zéros finaux après le séparateur décimal, puis le séparateur resté seul. */
    public static String trimZeros(String s) {
        if (s.indexOf(',') < 0 && s.indexOf('.') < 0) return s;
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '0') end--;
        if (end > 0 && (s.charAt(end - 1) == ',' || s.charAt(end - 1) == '.')) end--;
        return s.substring(0, end);
    }

    public static String date(long t) { return format("dd/MM/yyyy", t); }
    public static String dateTime(long t) { return format("dd/MM/yyyy HH:mm", t); }
    /** Libellé court d'un jour pour les graphiques : « lun. 3 ». */
    public static String dayShort(long t) { return format("EEE d", t); }
    /** Horodatage pour noms de fichiers : yyyyMMdd_HHmmss (les 8 premiers caractères = le jour). */
    public static String fileStamp() { return format("yyyyMMdd_HHmmss", System.currentTimeMillis()); }

    private static String format(String pattern, long t) {
        return new SimpleDateFormat(pattern, Locale.FRANCE).format(new Date(t));
    }

    public static long startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Lundi 00:00 de la semaine de t. */
    public static long startOfWeek(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(t));
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return c.getTimeInMillis();
    }

    public static long startOfMonth(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(t));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** Ajoute des jours de calendrier (l'heure locale est conservée, changements d'heure compris). */
    public static long addDays(long t, int n) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.add(Calendar.DAY_OF_MONTH, n);
        return c.getTimeInMillis();
    }

    public static long addMonths(long t, int n) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.add(Calendar.MONTH, n);
        return c.getTimeInMillis();
    }

    /** Libellé du mode de paiement enregistré par Db.saveSale. */
    public static String paymentLabel(String p) {
        if ("COMPTANT".equals(p)) return "Comptant";
        if ("PARTIEL".equals(p)) return "Partiel";
        if ("CREDIT".equals(p)) return "Crédit";
        return p;
    }

    /** Texte imprimable en US-ASCII (imprimantes ESC/POS) : accents retirés, autres caractères supprimés. */
    public static String ascii(String s) {
        String d = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return d.replaceAll("[^\\x20-\\x7E]", "");
    }
}
