/*
 * Starts the app as a user opens it: MainActivity built by Robolectric with the real App, Db and
 * screens, then prints the texts of the screen and of the dialog it shows. Run with
 * `mvn -B -q test -Dtest=StartApp` (not part of the test suite).
 */
package com.cyvovex.commerce;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== Écran");
        print(m.getWindow().getDecorView());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) { System.out.println("== Fenêtre"); print(d.getWindow().getDecorView()); }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "[" + t.getHint() + "]" : "");
            if (s.length() > 0) System.out.println(s);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
