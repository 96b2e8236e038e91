package com.cyvovex.commerce;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Receipt for a sale: one list of logical lines rendered as plain text, bitmap, PNG, PDF or
 * ESC/POS text bytes.
 */
public class Receipt {

    static final int BIG = 0, CENTER = 1, LR = 2, SEP = 3, TEXT = 4, BOLD_LR = 5;

    static class Line {
        int kind;
        String text;
        String right;

        Line(int k, String t, String r) {
            kind = k;
            text = t;
            right = r;
        }
    }

    final List<Line> lines = new ArrayList<Line>();
    final Models.Sale sale;

    public Receipt(Models.Sale s) {
        sale = s;
        Db db = App.get().db;
        add(BIG, App.get().shopName(), null);
        String addr = db.getSetting("shop_address", "");
        String phone = db.getSetting("shop_phone", "");
        if (addr.length() > 0) add(CENTER, addr, null);
        if (phone.length() > 0) add(CENTER, ""+phone, null);
        add(SEP, null, null);
        add(LR, ""+s.id, Fmt.dateTime(s.created));
        if (s.seller != null && s.seller.length() > 0) add(LR, "Vendeur", s.seller);
        if (s.customerName != null) add(LR, "Client", s.customerName);
        if ("ANNULEE".equals(s.status)) add(CENTER, "", null);
        add(SEP, null, null);
        for (Models.SaleItem it : s.items) {
            add(TEXT, it.name, null);
            add(LR, "  " + Fmt.qty(it.qty) + "" + Fmt.amount(it.unitPrice), Fmt.amount(it.lineTotal));
        }
        add(SEP, null, null);
        if (s.discount > 0) {
            add(LR, "Sous-total", Fmt.money(s.subtotal));
            add(LR, "Remise", "-" + Fmt.money(s.discount));
        }
        add(BOLD_LR, "TOTAL", Fmt.money(s.total));
        if (s.received > 0) add(LR, "", Fmt.money(s.received));
        if (s.change > 0) add(LR, "Monnaie rendue", Fmt.money(s.change));
        if (s.due() > 0) {
            add(LR, "", Fmt.money(s.paid));
            add(BOLD_LR, "RESTE À PAYER", Fmt.money(s.due()));
        }
        add(LR, "Paiement", Fmt.paymentLabel(s.payment));
        add(SEP, null, null);
        String foot = db.getSetting("receipt_footer", "Merci pour votre achat !");
        if (foot.length() > 0) add(CENTER, foot, null);
    }

    private void add(int k, String t, String r) {
        lines.add(new Line(k, t, r));
    }

    /** Monospace text render, {@code cols} characters wide. */
    public List<String> plain(int cols) {
        List<String> out = new ArrayList<String>();
        for (Line l : lines) {
            switch (l.kind) {
            case BIG:
            case CENTER:
                for (String w : wrap(l.text, cols)) out.add(center(w, cols));
                break;
            case SEP:
                out.add(repeat('-', cols));
                break;
            case TEXT:
                out.addAll(wrap(l.text, cols));
                break;
            default:
                out.add(lr(l.text, l.right, cols));
                break;
            }
        }
        return out;
    }

    static String repeat(char c, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(c);
        return b.toString();
    }

    static String center(String s, int cols) {
        if (s.length() >= cols) return s;
        return repeat(' ', (cols - s.length()) / 2) + s;
    }

    static String lr(String l, String r, int cols) {
        String ls = l == null ? "" : l;
        String rs = r == null ? "" : r;
        int gap = cols - ls.length() - rs.length();
        if (gap < 1) {
            int room = Math.max(0, cols - rs.length() - 1);
            if (ls.length() > room) ls = ls.substring(0, room);
            gap = Math.max(1, cols - ls.length() - rs.length());
        }
        return ls + repeat(' ', gap) + rs;
    }

    static List<String> wrap(String s, int cols) {
        List<String> out = new ArrayList<String>();
        if (s == null) return out;
        s = s.trim();
        while (s.length() > cols) {
            int cut = s.lastIndexOf(' ', cols);
            if (cut <= 0) cut = cols;
            out.add(s.substring(0, cut).trim());
            s = s.substring(cut).trim();
        }
        if (s.length() > 0) out.add(s);
        return out;
    }

    // ------------------------------------------------------------------ vector rendering

    private int drawAll(Canvas c, int width, float scale) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        Typeface mono = Typeface.MONOSPACE;
        Typeface monoBold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        float pad = 10 * scale;
        float size = 11 * scale;
        p.setTypeface(mono);
        p.setTextSize(size);
        int cols = (int) ((width - 2 * pad) / p.measureText(""));
        float lh = size * 1.35f;
        float y = pad + size;
        for (Line l : lines) {
            if (l.kind == SEP) {
                Paint pl = new Paint();
                pl.setColor(Color.GRAY);
                pl.setStrokeWidth(scale);
                float ly = y - size * 0.35f;
                for (float x = pad; x < width - pad; x += 6 * scale)
                    c.drawLine(x, ly, Math.min(x + 3 * scale, width - pad), ly, pl);
                y += lh;
                continue;
            }
            if (l.kind == BIG) {
                Paint pb = new Paint(p);
                pb.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                pb.setTextSize(size * 1.6f);
                pb.setTextAlign(Paint.Align.CENTER);
                y += size * 0.4f;
                c.drawText(l.text, width / 2f, y, pb);
                y += lh * 1.4f;
                continue;
            }
            if (l.kind == CENTER) {
                Paint pc = new Paint(p);
                pc.setTextAlign(Paint.Align.CENTER);
                for (String w : wrap(l.text, cols)) {
                    c.drawText(w, width / 2f, y, pc);
                    y += lh;
                }
                continue;
            }
            if (l.kind == TEXT) {
                for (String w : wrap(l.text, cols)) {
                    c.drawText(w, pad, y, p);
                    y += lh;
                }
                continue;
            }
            Paint left = new Paint(p);
            if (l.kind == BOLD_LR) {
                left.setTypeface(monoBold);
                left.setTextSize(size * 1.15f);
            }
            c.drawText(l.text, pad, y, left);
            Paint rp = new Paint(left);
            rp.setTextAlign(Paint.Align.RIGHT);
            c.drawText(l.right == null ? "" : l.right, width - pad, y, rp);
            y += l.kind == BOLD_LR ? lh * 1.2f : lh;
        }
        return (int) (y + pad);
    }

    private int measureHeight(int width, float scale) {
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b) {
            @Override
            public int getWidth() { return 1; }
        };
        int h = drawAll(c, width, scale);
        b.recycle();
        return h;
    }

    public Bitmap toBitmap() {
        int width = 576;
        float scale = width / 240f;
        int h = measureHeight(width, scale);
        Bitmap b = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        drawAll(c, width, scale);
        return b;
    }

    public File toPng(Context ctx) throws Exception {
        File out = new File(ShareProvider.shareDir(ctx), "Recu_" + sale.id + ".png");
        Bitmap b = toBitmap();
        FileOutputStream fos = new FileOutputStream(out);
        try {
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            fos.close();
            b.recycle();
        }
        return out;
    }

    /** Printable single-page PDF. */
    public File toPdf(Context ctx) throws Exception {
        int width = 227; // points
        int h = Math.max(200, measureHeight(width, 1f));
        PdfDocument doc = new PdfDocument();
        PdfDocument.Page pg = doc.startPage(new PdfDocument.PageInfo.Builder(width, h, 1).create());
        drawAll(pg.getCanvas(), width, 1f);
        doc.finishPage(pg);
        File out = new File(ShareProvider.shareDir(ctx), "Recu_" + sale.id + ".pdf");
        FileOutputStream fos = new FileOutputStream(out);
        try {
            doc.writeTo(fos);
        } finally {
            fos.close();
            doc.close();
        }
        return out;
    }

    /** Receipt as US-ASCII text bytes for an ESC/POS printer; errors are ignored. */
    public byte[] escPos(int cols) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            bo.write(new byte[] {});
            for (Line l : lines) {
                if (l.kind == BIG) {
                    bo.write(new byte[] {});
                    for (String w : wrap(Fmt.ascii(l.text), cols / 2))
                        bo.write((w + "\n").getBytes("US-ASCII"));
                    bo.write(new byte[] {});
                } else if (l.kind == CENTER) {
                    bo.write(new byte[] {});
                    for (String w : wrap(Fmt.ascii(l.text), cols))
                        bo.write((w + "\n").getBytes("US-ASCII"));
                    bo.write(new byte[] {});
                } else if (l.kind == SEP) {
                    bo.write((repeat('-', cols) + "\n").getBytes("US-ASCII"));
                } else if (l.kind == TEXT) {
                    for (String w : wrap(Fmt.ascii(l.text), cols))
                        bo.write((w + "\n").getBytes("US-ASCII"));
                } else {
                    if (l.kind == BOLD_LR) bo.write(new byte[] {});
                    bo.write((lr(Fmt.ascii(l.text), Fmt.ascii(l.right), cols) + "\n")
                            .getBytes("US-ASCII"));
                    if (l.kind == BOLD_LR) bo.write(new byte[] {});
                }
            }
            bo.write("\n\n\n".getBytes("US-ASCII"));
            bo.write(new byte[] {});
        } catch (Exception ignored) {
        }
        return bo.toByteArray();
    }
}
