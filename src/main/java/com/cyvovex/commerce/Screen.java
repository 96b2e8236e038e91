/*
 * Base for the app's screens: each captures the MainActivity and the shared Db from App.get() at
 * construction, and subclasses supply a title, an icon and the built view; ownerOnly defaults to
 * false and onScan ignores codes unless overridden.
 */
package com.cyvovex.commerce;

import android.view.View;

/** Base commune des écrans : accès à l'activité et à la base de données. */
public abstract class Screen {
    protected final MainActivity activity;
    /** Même activité, sous le nom court qu'emploient les écrans. */
    protected final MainActivity a;
    protected final Db db;

    protected Screen(MainActivity activity) {
        this.activity = activity;
        this.a = activity;
        this.db = App.get().db;
    }

    public abstract String title();
    public abstract String icon();

    /** Indique si l'écran est réservé au propriétaire. */
    public boolean ownerOnly() { return false; }

    /** Construit l'écran. */
    public abstract View build();

    /** Reçoit un code-barres lu (à redéfinir au besoin). */
    public void onScan(String code) { }
}
