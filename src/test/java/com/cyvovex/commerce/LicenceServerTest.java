/*
 * Licence rules: the online calls against the stand-in in stubs/ (started here as a subprocess on
 * the port that the commerce.licence.server property names), the trial countdown and lock, and
 * the refusal of a key that the embedded public key did not sign.
 */
package com.cyvovex.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceServerTest {

    @Test
    public void standInRefusalsLeaveAppUnactivated() throws Exception {
        URL u = new URL(License.SERVER);
        // Never reach the address in the code: the surefire property must point here.
        assertEquals("commerce.licence.server", "127.0.0.1", u.getHost());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/LicenceServer.java", String.valueOf(u.getPort())).redirectErrorStream(true).start();
        try {
            new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            Context c = RuntimeEnvironment.getApplication();
            assertEquals("Aucun paiement reçu pour cet appareil (serveur de remplacement).", License.checkOnline(c));
            assertFalse(License.isActivated(c));
            assertEquals("", App.get().db.getSetting("license_key", ""));
            assertEquals("Aucune sauvegarde en ligne pour cet appareil (serveur de remplacement).", License.cloudRestore(c));
            assertEquals("Sauvegarde en ligne disponible après activation.", License.cloudBackup(c));
        } finally {
            p.destroy();
        }
    }

    @Test
    public void trialCountsWholeDaysThenLocks() {
        Context c = RuntimeEnvironment.getApplication();
        Db d = App.get().db;
        long day = 24L * 3600L * 1000L, now = System.currentTimeMillis();
        d.setSetting("trial_start", String.valueOf(now - 3 * day - day / 2));
        assertEquals(12, License.trialDaysLeft());
        assertFalse(License.isLocked(c));
        // A later clock value already seen counts even if the clock is wound back.
        d.setSetting("last_seen", String.valueOf(now + 20 * day));
        assertEquals(0, License.trialDaysLeft());
        assertTrue(License.isLocked(c));
        // A clock before the trial start ends the trial.
        d.setSetting("last_seen", "0");
        d.setSetting("trial_start", String.valueOf(now + day));
        assertTrue(License.isLocked(c));
    }

    @Test
    public void keySignedByAnotherKeyPairIsRefused() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(g.generateKeyPair().getPrivate());
        s.update(License.message(License.deviceCode(c)).getBytes("UTF-8"));
        String key = "SDC1-" + Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
        assertFalse(License.activate(c, key));
        assertEquals("", App.get().db.getSetting("license_key", ""));
    }
}
