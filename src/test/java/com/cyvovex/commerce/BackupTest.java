/*
 * Backups as the owner makes them: a file saved from the menu and restored from it brings back a
 * product changed in between, and the automatic backup at start writes one file a day and keeps
 * the seven newest.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test works on the App singleton's database and files, with MainActivity driven through the
 * Screens helper.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Db db = App.get().db;

    @Test
    public void savedFileRestoresAProductChangedSince() {
        // Registers the provider under its authority so that the URI put in the share intent can
        // be opened again during the restore.
        Robolectric.setupContentProvider(ShareProvider.class, "com.cyvovex.commerce.share");
        Models.Product p = Screens.product("Riz", 50000, 0, 10);
        MainActivity a = Screens.open(true, "dashboard");
        Screens.menu(a, "Sauvegarder");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the actual send intent, and that inner intent carries the saved
        // backup's URI as EXTRA_STREAM.
        Uri saved = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);

        // The price goes from 50000 to 90000 only after the file is written, so the restore has to
        // bring back the old value.
        p.price = 90000;
        db.saveProduct(p);
        Screens.menu(a, "Restaurer depuis un fichier");
        Screens.ok(Screens.dialog());
        // Hands the restore picker the saved URI as its result, the same way a file chosen by the
        // user would come back.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(saved));
        assertEquals(50000, db.getProduct(p.id).price);
    }

    @Test
    public void autoBackupWritesOneFileADayAndKeepsSeven() throws Exception {
        App app = App.get();
        File dir = app.autoBackupDir();
        // Eight old files for the first eight days of 2020, plus today's file, make nine, so two
        // have to go.
        for (int d = 1; d <= 8; d++) assertTrue(new File(dir, "Auto_2020010" + d + ".json").createNewFile());
        app.db.setSetting("setup_done", "1");
        // Builds today's name from the first eight characters of Fmt.fileStamp, matching the eight
        // digits of the day in the names.
        String today = "Auto_" + Fmt.fileStamp().substring(0, 8) + ".json";
        app.onCreate();
        // Polls for at most 250 × 20 ms, about five seconds, because the files can change after
        // onCreate returns.
        for (int i = 0; i < 250 && dir.list().length != 7; i++) Thread.sleep(20);
        String[] names = dir.list();
        // Sorted by name, the oldest comes first: 20200101 and 20200102 are gone, 20200103 leads
        // and today's file is last.
        Arrays.sort(names);
        assertEquals(7, names.length);
        assertEquals("Auto_20200103.json", names[0]);
        assertEquals(today, names[6]);

        // With today's file deleted, a second start on the same day must not write it again.
        assertTrue(new File(dir, today).delete());
        app.onCreate();
        // A missing file can't be polled for, so the test waits a fixed half second before
        // checking.
        Thread.sleep(500);
        assertFalse(new File(dir, today).exists());
    }
}
