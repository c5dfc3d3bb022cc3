/*
 * Checks License's startup recheck and its handling of expiry against a grant stored directly in
 * the symeto-license preferences.
 */
package com.symeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.symeto.stubs.Phone;

import org.junit.Test;

public class LicenseTest extends AppTest {
    private final License license = License.INSTANCE;

    /**
     * Writes a grant straight into storage, without the licence server, and returns the
     * preferences so the test can inspect them.
     */
    private SharedPreferences grant(String entitlement) {
        SharedPreferences prefs = app.getSharedPreferences("symeto-license", 0);
        prefs.edit().putString("entitlement", entitlement).commit();
        return prefs;
    }

    @Test
    public void theStartupRecheckDropsARefusedGrantAndKeepsItOffline() throws Exception {
        start();
        SharedPreferences prefs = grant("{\"is_pro\":true}");
        // The running server refuses, so the recheck removes the grant and the user is no longer
        // pro.
        license.startupRecheck();
        assertFalse(prefs.contains("entitlement"));
        assertFalse(license.isPro());
        grant("{\"is_pro\":true}");
        // With the server stopped, the recheck cannot reach it and keeps the grant.
        Phone.license.stop(0);
        Phone.license = null;
        license.startupRecheck();
        assertTrue(prefs.contains("entitlement"));
    }

    @Test
    public void anExpiredGrantIsNotProAndTheMachineCodeStays() {
        license.init(app);
        // An expiry long past means not pro, even with is_pro true.
        grant("{\"is_pro\":true,\"expires_at\":1000}");
        assertFalse(license.isPro());
        String code = license.hwid();
        // A second init keeps the same machine code.
        license.init(app);
        assertEquals(code, license.hwid());
    }
}
