/*
 * Builds a printable product label from a product's shop name, name, price and barcode, and offers
 * it in a dialog for Bluetooth printing or sharing. render draws the label as a bitmap, and show
 * uses one 576 px render for the preview and for sharing. For printing, show renders again at the
 * width printWidth picks from the saved size setting and centres that render on a sheet the
 * printer's width. escPosImage then turns the sheet into raster commands repeated once per copy.
 * The size choice is kept in the "label_size" setting, which both the chips in show and printWidth
 * read.
 */
package com.cyvovex.commerce;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Map;

/** Fiche / étiquette d'un article : nom, prix et code-barres en image imprimable. */
public final class Label {

    private Label() {}

    /** Un code EAN-13 valide (13 chiffres, clé de contrôle correcte) se lit mieux en EAN-13, les autres en CODE-128. */
    static boolean isEan13(String code) {
        // The thirteenth digit must equal the value Db.ean13Check returns for the first twelve;
        // `charAt(12) - '0'` turns the character into its digit value, so any other 13-digit
        // string falls back to CODE-128.
        return code != null && code.matches("\\d{13}")
                && Db.ean13Check(code.substring(0, 12)) == code.charAt(12) - '0';
    }

    /** Dessine une étiquette (width x 60 % de width px) : boutique, nom, prix et code-barres. */
    public static Bitmap render(Models.Product p, int width) {
        // Every position below is a fraction of width; for width 576 the height is 345 px, and the
        // baseline goes from about 43 (shop) to 92 (name) to 150 (price).
        int h = width * 60 / 100;
        Bitmap bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextAlign(Paint.Align.CENTER);

        float y = width * 0.075f;
        text.setTextSize(width * 0.050f);
        c.drawText(App.get().shopName(), width / 2f, y, text);

        text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        text.setTextSize(width * 0.068f);
        String name = p.name;
        while (text.measureText(name) > width * 0.94f && name.length() > 4) name = name.substring(0, name.length() - 2);
        if (!name.equals(p.name)) name = name + "…";
        y += width * 0.085f;
        c.drawText(name, width / 2f, y, text);

        text.setTextSize(width * 0.085f);
        y += width * 0.100f;
        c.drawText(Fmt.money(p.price), width / 2f, y, text);

        // code-barres
        float barY = y + width * 0.030f;
        // With width 576 the bars start at y 167 and are 134 px tall, leaving about 43 px at the
        // bottom for the digits.
        int barTop = (int) barY;
        int barH = (int) (h - barY - width * 0.075f);
        int barW = width * 92 / 100;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);
            BarcodeFormat fmt = isEan13(p.barcode) ? BarcodeFormat.EAN_13 : BarcodeFormat.CODE_128;
            // A requested height of 1 gives a matrix with a single row, which is read at row 0 and
            // stretched to barH; margin 0 lets the centring below control the quiet zone.
            BitMatrix m = new MultiFormatWriter().encode(p.barcode, fmt, 0, 1, hints);
            int mw = m.getWidth();
            // Each module gets a whole number of pixels so bars stay crisp: an EAN-13 is 95
            // modules wide, so at barW 529 the module is 5 px, the code 475 px, and ox 50. The
            // floor of 1 keeps bars drawn when the matrix is wider than barW.
            int module = Math.max(1, barW / mw);
            int ox = (width - mw * module) / 2;
            Paint bar = new Paint();
            bar.setColor(Color.BLACK);
            for (int x = 0; x < mw; x++) if (m.get(x, 0)) c.drawRect(ox + x * module, barTop, ox + (x + 1) * module, barTop + barH, bar);
        } catch (Exception e) {
            // Any exception while encoding or drawing the bars replaces them with a text message
            // at the middle of the bar area.
            text.setTextSize(width * 0.05f);
            c.drawText("Code non imprimable", width / 2f, barTop + barH / 2f, text);
        }

        // chiffres du code-barres
        Paint num = new Paint(Paint.ANTI_ALIAS_FLAG);
        num.setColor(Color.BLACK); num.setTypeface(Typeface.MONOSPACE); num.setTextAlign(Paint.Align.CENTER);
        num.setTextSize(width * 0.055f);
        // The digits are drawn whether or not the bars succeeded, so the code can still be read or
        // typed by hand.
        c.drawText(p.barcode, width / 2f, h - width * 0.018f, num);
        return bmp;
    }

    /** Largeur d'impression (px) selon le réglage de taille d'étiquette (S = 32 mm, M = 40 mm, L = papier). */
    static int printWidth(int paperWidthPx) {
        // A missing setting counts as "S"; sizes M and S are capped at 320 and 256 px but never
        // exceed the paper width.
        String size = App.get().db.getSetting("label_size", "S");
        if ("L".equals(size)) return paperWidthPx;
        return "M".equals(size) ? Math.min(paperWidthPx, 320) : Math.min(paperWidthPx, 256);
    }

    /** Convertit l'image en commandes ESC/POS : une image raster (GS v 0) par étiquette, coupe à la fin. */
    static byte[] escPosImage(Bitmap bmp, int copies) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Rows are packed one bit per pixel, so a 384 px sheet needs 48 bytes per row; a width
        // that is not a multiple of 8 leaves its last bits 0, which prints nothing.
        int bytesPerRow = (w + 7) / 8;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x1B); o.write(0x40);                                   // ESC @ : init
        int[] px = new int[w];
        for (int c = 0; c < copies; c++) {
            o.write(0x1B); o.write(0x61); o.write(0x01);                 // centre
            o.write(0x1D); o.write(0x76); o.write(0x30); o.write(0x00);  // GS v 0, densité normale
            // Both the byte width and the row count are written low byte first, as GS v 0 expects.
            o.write(bytesPerRow & 0xFF); o.write((bytesPerRow >> 8) & 0xFF);
            o.write(h & 0xFF); o.write((h >> 8) & 0xFF);
            for (int y = 0; y < h; y++) {
                bmp.getPixels(px, 0, w, 0, y, w, 1);
                for (int bx = 0; bx < bytesPerRow; bx++) {
                    int byteVal = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = bx * 8 + bit;
                        if (x >= w) break;
                        int p = px[x], r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                        // The weights 3, 6 and 1 add up to 10, so the test means weighted
                        // brightness under 128; pure mid grey at 128 gives 1280 and stays blank.
                        // Bits are filled most significant first, so pixel 0 of each group sets
                        // 0x80.
                        if (r * 3 + g * 6 + b < 160 * 8) byteVal |= (0x80 >> bit);   // pixel sombre => point imprimé
                    }
                    o.write(byteVal & 0xFF);
                }
            }
            o.write(0x0A); o.write(0x0A); o.write(0x0A);                 // espace après chaque étiquette
        }
        o.write(0x1D); o.write(0x56); o.write(0x42); o.write(0x00);      // coupe partielle (GS V 66 0)
        return o.toByteArray();
    }

    /** Affiche la fiche d'un article (code-barres + boutons Imprimer / Partager), optionnellement précédée d'un message. */
    public static void show(final MainActivity act, final Models.Product p, String badge) {
        // Without a barcode there is nothing to show, so no dialog opens.
        if (p.barcode == null || p.barcode.length() == 0) return;
        LinearLayout body = Ui.vbox(act);
        body.setPadding(Ui.dp(act, 20), Ui.dp(act, 8), Ui.dp(act, 20), Ui.dp(act, 8));

        if (badge != null) {
            TextView bt = Ui.text(act, badge, 14, 0xFF15803D, true);
            bt.setBackground(Ui.bg(0xFFE7F6EC, Ui.dp(act, 8), 0, 0));
            bt.setPadding(Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8));
            body.addView(bt, Ui.margins(Ui.lpMW(), act, 0, 0, 0, 12));
        }
        // This 576 px render is used for the preview and for sharing, whatever size is chosen for
        // printing.
        final Bitmap label = render(p, 576);
        ImageView img = new ImageView(act);
        img.setImageBitmap(label);
        img.setAdjustViewBounds(true);
        img.setBackground(Ui.bg(Color.WHITE, Ui.dp(act, 6), 0xFFE3E6EB, Ui.dp(act, 1)));
        img.setPadding(Ui.dp(act, 6), Ui.dp(act, 6), Ui.dp(act, 6), Ui.dp(act, 6));
        body.addView(img, Ui.lpMW());

        // choix de la taille d'étiquette à imprimer
        final LinearLayout sizeRow = Ui.hbox(act);
        // The one-slot array lets the Runnable call itself from its chip listeners: each click
        // saves the new size and rebuilds the row so the highlight follows the setting.
        final Runnable[] drawSize = new Runnable[1];
        drawSize[0] = new Runnable() {
            public void run() {
                sizeRow.removeAllViews();
                String cur = App.get().db.getSetting("label_size", "S");
                String[] codes = {"S", "M", "L"}; String[] lbl = {"Petite 32 mm", "Moyenne 40 mm", "Grande"};
                for (int i = 0; i < 3; i++) {
                    final String code = codes[i];
                    sizeRow.addView(Ui.chip(act, lbl[i], code.equals(cur), new View.OnClickListener() {
                        public void onClick(View v) { App.get().db.setSetting("label_size", code); drawSize[0].run(); }
                    }));
                }
            }
        };
        drawSize[0].run();
        HorizontalScrollView sizeScroll = new HorizontalScrollView(act);
        sizeScroll.setHorizontalScrollBarEnabled(false);
        sizeScroll.addView(sizeRow);
        LinearLayout sizeCard = Ui.field(act, "Taille de l'étiquette imprimée", sizeScroll);
        sizeCard.setPadding(0, Ui.dp(act, 12), 0, 0);
        body.addView(sizeCard);

        // combien imprimer (une image répétée par étiquette)
        final EditText copiesIn = Ui.input(act, "1", InputType.TYPE_CLASS_NUMBER);
        copiesIn.setText("1");
        // Three digits cap typed input at 999 before the 200 limit applied when printing.
        copiesIn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        body.addView(Ui.field(act, "Nombre d'étiquettes à imprimer", copiesIn));

        LinearLayout btnRow = Ui.hbox(act);
        View print = Ui.button(act, "Imprimer", "print", 0, new View.OnClickListener() {
            public void onClick(View v) {
                // Empty or unparsable input counts as one copy, and the value is then held between
                // 1 and 200.
                int n; try { n = Integer.parseInt(copiesIn.getText().toString().trim()); } catch (Exception e) { n = 1; }
                final int copies = Math.max(1, Math.min(200, n));
                act.withBluetooth(new Runnable() {
                    public void run() {
                        // When Printer.width() returns 48 the sheet is 576 px wide, otherwise 384;
                        // for a 384 sheet with size S the 256 px label is placed at x 64.
                        int base = Printer.width() == 48 ? 576 : 384;
                        Bitmap lb = render(p, printWidth(base));
                        Bitmap sheet = Bitmap.createBitmap(base, lb.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas ca = new Canvas(sheet);
                        ca.drawColor(Color.WHITE);
                        ca.drawBitmap(lb, (base - lb.getWidth()) / 2f, 0, null);   // centré
                        // Each temporary bitmap is recycled once it has been copied, first into
                        // the sheet and then into the byte array, since it is not used again.
                        lb.recycle();
                        byte[] data = escPosImage(sheet, copies);
                        sheet.recycle();
                        Ui.toast(act, "Impression de " + copies + " étiquette(s)…");
                        Printer.print(act, data, new Printer.Done() {
                            public void onDone(String error) {
                                if (error == null) Ui.toast(act, "Étiquette(s) imprimée(s)");
                                else Ui.info(act, "Impression", error);
                            }
                        });
                    }
                });
            }
        });
        btnRow.addView(print, new LinearLayout.LayoutParams(0, Ui.dp(act, 48), 1));
        btnRow.addView(Ui.space(act, 8, 1));
        btnRow.addView(Ui.button(act, "Partager", "share", 1, new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The file name includes the barcode, so sharing the same product again writes
                    // over the same file in the share directory.
                    File f = new File(ShareProvider.shareDir(act), "Etiquette_" + p.barcode + ".png");
                    FileOutputStream os = new FileOutputStream(f);
                    // The stream is closed in finally even if compression fails; any failure,
                    // including the share call, ends in a long toast with its message.
                    try { label.compress(Bitmap.CompressFormat.PNG, 100, os); } finally { os.close(); }
                    ShareProvider.share(act, f, "image/png", "Étiquette " + p.name);
                } catch (Exception e) { Ui.toastLong(act, "Erreur : " + e.getMessage()); }
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(act, 48), 1));
        body.addView(btnRow, Ui.lpMW());

        ScrollView sv = new ScrollView(act);
        sv.addView(body);
        new AlertDialog.Builder(act).setTitle("Code-barres — " + p.name)
                .setView(sv).setPositiveButton("Fermer", null).show();
    }
}
