/*
 * A product's barcode label as the stock screen opens it: the size chosen for printing is kept,
 * and sharing writes the label image with its bars.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelTest {

    @Test
    public void labelKeepsItsSizeAndSharesTheBarcodeImage() {
        // The product is saved with no barcode set, and the label file name below uses p.barcode
        // as the saved product holds it.
        Models.Product p = Screens.product("Savon", 50000, 0, 10);
        MainActivity a = Screens.open(true, "stock");
        Screens.tap(a, "Savon");
        Screens.click(Screens.of(Screens.dialog()), "Étiquette code-barres");
        Dialog d = Screens.dialog();
        // Picking "Moyenne" is the size that has to be kept: printWidth then maps 384 to 320.
        Screens.click(Screens.of(d), "Moyenne");
        assertEquals(320, Label.printWidth(384));
        Screens.click(Screens.of(d), "Partager");

        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        // Sharing writes the PNG into ShareProvider's directory, named from the product's barcode.
        File f = new File(ShareProvider.shareDir(a), "Etiquette_" + p.barcode + ".png");
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        // The shared image is 576 wide whichever print size was picked.
        assertEquals(576, b.getWidth());
        int dark = 0;
        // Counts black pixels across row 250; more than 40 means bars were drawn there.
        for (int x = 0; x < 576; x++) if (b.getPixel(x, 250) == Color.BLACK) dark++;
        assertTrue(String.valueOf(dark), dark > 40);
    }
}
