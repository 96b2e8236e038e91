package com.cyvovex.commerce;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * "Add to cart" popup: product name + price and stock, quantity override with big +/- buttons and
 * a touch number pad.
 */
public final class QtyPad {

    public interface Result {
        void onQty(double qty);

        void onCancel();
    }

    private QtyPad() {}

    public static void show(final Context ctx, Models.Product p, double alreadyInCart, final Result r) {
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final boolean[] done = new boolean[] {false};
        final StringBuilder num = new StringBuilder();
        final double[] qty = new double[] {1};

        LinearLayout root = Ui.vbox(ctx);
        root.setBackground(Ui.bg(0xFFFFFFFF, Ui.dp(ctx, 20), 0, 0));
        root.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 18), Ui.dp(ctx, 20), Ui.dp(ctx, 16));

        LinearLayout head = Ui.hbox(ctx);
        head.addView(Ui.iconBadge(ctx, "box", 0xFF0B5CAD, 0xFFE6F0FA, 44));
        head.addView(Ui.space(ctx, 12, 1));
        LinearLayout hn = Ui.vbox(ctx);
        hn.addView(Ui.ellipsize(Ui.text(ctx, p.name, 18, 0xFF111827, true), 2));
        String sub = "Stock : " + Fmt.qty(p.stock) + (p.unit == null || p.unit.length() == 0 ? "" : " " + p.unit)
                + (alreadyInCart > 0 ? "  \u00b7  d\u00e9j\u00e0 au panier : " + Fmt.qty(alreadyInCart) : "");
        hn.addView(Ui.text(ctx, Fmt.money(p.price) + " / unit\u00e9", 15, 0xFF0B5CAD, true));
        hn.addView(Ui.text(ctx, sub, 13, p.isLow() ? 0xFFB91C1C : 0xFF6B7280, false));
        head.addView(hn, Ui.lpW(1));
        root.addView(head, Ui.lpMW());

        // quantity row [-] [ digits ] [+]
        LinearLayout row = Ui.hbox(ctx);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, Ui.dp(ctx, 16), 0, Ui.dp(ctx, 6));
        final TextView digits = Ui.text(ctx, "1", 40, 0xFF111827, true);
        digits.setGravity(Gravity.CENTER);
        digits.setBackground(Ui.bg(0xFFF5F7FA, Ui.dp(ctx, 14), 0xFFE3E6EB, Ui.dp(ctx, 1)));
        final TextView totalLine = Ui.text(ctx, "", 15, 0xFF6B7280, false);
        totalLine.setGravity(Gravity.CENTER);
        final TextView btnAdd = Ui.text(ctx, "", 17, 0xFFFFFFFF, true);

        final Runnable paint = new Runnable() {
            @Override
            public void run() {
                digits.setText(num.length() > 0 ? num.toString() : Fmt.qty(qty[0]));
                long total = Math.round(p.price * qty[0]);
                String over = qty[0] + alreadyInCart > p.stock ? "  \u2014  stock insuffisant" : "";
                totalLine.setText("Total : " + Fmt.money(total) + over);
                totalLine.setTextColor(over.length() > 0 ? 0xFFB91C1C : 0xFF6B7280);
                btnAdd.setText("Ajouter  " + Fmt.qty(qty[0]) + "" + Fmt.amount(p.price));
            }
        };
        row.addView(round(ctx, "minus", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                num.setLength(0);
                qty[0] = Math.max(1, Math.round((qty[0] - 1) * 1000.0) / 1000.0);
                paint.run();
            }
        }));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(ctx, 72), 1);
        lp.setMargins(Ui.dp(ctx, 14), 0, Ui.dp(ctx, 14), 0);
        row.addView(digits, lp);
        row.addView(round(ctx, "plus", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                num.setLength(0);
                qty[0] = Math.round((qty[0] + 1) * 1000.0) / 1000.0;
                paint.run();
            }
        }));
        root.addView(row, Ui.lpMW());
        root.addView(totalLine, Ui.lpMW());

        // number pad
        final String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", ",", "0", "<"};
        LinearLayout pad = Ui.vbox(ctx);
        pad.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 4));
        for (int keyRow = 0; keyRow < 4; keyRow++) {
            LinearLayout prow = Ui.hbox(ctx);
            for (int keyCol = 0; keyCol < 3; keyCol++) {
                final String key = keys[keyRow * 3 + keyCol];
                FrameLayout b = new FrameLayout(ctx);
                Ui.ripple(b, 0xFFF1F4F8, Ui.dp(ctx, 12), 0, 0);
                if ("<".equals(key)) {
                    ImageView im = new ImageView(ctx);
                    im.setImageDrawable(new Icons("back", 0xFF111827, Ui.dp(ctx, 22)));
                    b.addView(im, new FrameLayout.LayoutParams(Ui.dp(ctx, 22), Ui.dp(ctx, 22), Gravity.CENTER));
                } else {
                    b.addView(Ui.text(ctx, key, 22, 0xFF111827, true),
                            new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                }
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ("<".equals(key)) {
                            if (num.length() > 0) num.setLength(num.length() - 1);
                        } else if (",".equals(key)) {
                            if (num.indexOf(",") < 0) num.append(num.length() == 0 ? "0," : ",");
                        } else {
                            if (num.length() < 7) {
                                if (num.length() == 1 && num.charAt(0) == '0') num.setLength(0);
                                num.append(key);
                            }
                        }
                        double parsed = Fmt.parseQty(num.toString());
                        qty[0] = num.length() == 0 || Double.isNaN(parsed) ? 1 : parsed;
                        paint.run();
                    }
                });
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(0, Ui.dp(ctx, 52), 1);
                kp.setMargins(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));
                prow.addView(b, kp);
            }
            pad.addView(prow, Ui.lpMW());
        }
        root.addView(pad, Ui.lpMW());

        // actions
        LinearLayout acts = Ui.hbox(ctx);
        acts.setPadding(0, Ui.dp(ctx, 8), 0, 0);
        acts.addView(Ui.button(ctx, "Annuler", null, 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.cancel();
            }
        }), new LinearLayout.LayoutParams(0, Ui.dp(ctx, 54), 1));
        acts.addView(Ui.space(ctx, 10, 1));
        LinearLayout add = Ui.hbox(ctx);
        add.setGravity(Gravity.CENTER);
        Ui.ripple(add, 0xFF15803D, Ui.dp(ctx, 10), 0, 0);
        add.addView(Ui.icon(ctx, "check", 0xFFFFFFFF, 20));
        add.addView(Ui.space(ctx, 8, 1));
        btnAdd.setSingleLine(true);
        add.addView(btnAdd);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qty[0] <= 0) return;
                done[0] = true;
                d.dismiss();
                r.onQty(qty[0]);
            }
        });
        acts.addView(add, new LinearLayout.LayoutParams(0, Ui.dp(ctx, 54), 1.8f));
        root.addView(acts, Ui.lpMW());

        paint.run();
        d.setContentView(root);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (!done[0]) {
                    done[0] = true;
                    r.onCancel();
                }
            }
        });
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            boolean wide = Ui.isTablet(ctx) || Ui.isWide(ctx);
            WindowManager.LayoutParams wl = w.getAttributes();
            wl.width = wide ? Ui.dp(ctx, 440) : -1;
            wl.gravity = wide ? Gravity.CENTER : Gravity.BOTTOM;
            w.setAttributes(wl);
        }
        d.show();
        if (w != null)
            w.setLayout(Ui.isTablet(ctx) || Ui.isWide(ctx) ? Ui.dp(ctx, 440) : -1, -2);
    }

    private static View round(Context ctx, String ic, View.OnClickListener c) {
        FrameLayout f = new FrameLayout(ctx);
        Ui.ripple(f, 0xFFE6F0FA, Ui.dp(ctx, 32), 0, 0);
        ImageView im = new ImageView(ctx);
        im.setImageDrawable(new Icons(ic, 0xFF0B5CAD, Ui.dp(ctx, 28)));
        f.addView(im, new FrameLayout.LayoutParams(Ui.dp(ctx, 28), Ui.dp(ctx, 28), Gravity.CENTER));
        f.setOnClickListener(c);
        f.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)));
        return f;
    }
}
