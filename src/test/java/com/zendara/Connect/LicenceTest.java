/*
 * Drives a fresh start through two licence screens and checks that agreeing to both lands on
 * sign-in. It then finishes and restarts, expecting sign-in straight away, so the agreement must
 * persist between starts.
 */
package com.zendara.Connect;

import com.rensadex.Onyx.LicenseFragment;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The licence agreement and privacy policy on the first start, and none after. */
public class LicenceTest extends AppDriver {

    @Test
    public void firstStartAsksForBothLicencesThenLogsIn() {
        start();
        assertTrue(current() instanceof LicenseFragment);
        assertEquals(string(R.string.eula_actionbar_title), activity.getSupportActionBar().getTitle().toString());

        // Both screens are LicenseFragment; only the action bar title tells the licence from the
        // privacy policy.
        menu(R.id.menu_item_agree);
        assertTrue(current() instanceof LicenseFragment);
        assertEquals(string(R.string.privacy_policy_actionbar_title), activity.getSupportActionBar().getTitle().toString());

        menu(R.id.menu_item_agree);
        assertTrue(current() instanceof CCLoginFragment);

        finish();
        start();
        assertTrue(current() instanceof CCLoginFragment);
    }
}
