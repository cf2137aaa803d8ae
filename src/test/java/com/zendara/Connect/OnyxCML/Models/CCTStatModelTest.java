/*
 * Checks CCTStatModel's two lookups, which turn a bit mask of setting groups and a grant role into
 * property names that may be copied and readable names of settings that may not. Each test builds
 * the model on the Robolectric application and compares whole ordered lists through allowed and
 * refused, so order matters as well as content. Owner and installer get every name, a manager
 * loses some, an occupant gets none, and a smaller mask narrows both lists.
 */
package com.zendara.Connect.OnyxCML.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.rensadex.OnyxCML.Models.UTCMLTStatModel.UTPropertyFan;
import static com.rensadex.OnyxCML.Models.UTCMLTStatModel.UTPropertyServiceDealer;
import static org.junit.Assert.assertEquals;

/** Which settings each grant role may have copied to a thermostat (the copy-settings targets). */
@RunWith(RobolectricTestRunner.class)
public class CCTStatModelTest {
    /**
     * Sets bits 0 through 9; with this mask the occupant test expects ten refused names.
     */
    private static final int ALL = 0x3FF;
    /**
     * Expected names in order for the full mask; one bit can yield several names, as the service
     * dealer bit yields dlrName and dlrPhone in the last test.
     */
    private static final List<String> EVERY_GROUP = Arrays.asList("UsrMd1",
            "Sch1D1Tm1", "Sch1D1Tm2", "Sch1D2Tm1", "Sch1D2Tm2", "Sch1D3Tm1", "Sch1D3Tm2", "Sch1D4Tm1", "Sch1D4Tm2",
            "Sch1D5Tm1", "Sch1D5Tm2", "Sch1D6Tm1", "Sch1D6Tm2", "Sch1D7Tm1", "Sch1D7Tm2", "OccSch1",
            "OccStpts", "TmpOvr1", "TmpOvrSt", "FanStg1", "HumStg1", "DHStg1", "dlrName", "dlrPhone", "Holidays",
            "Fault", "SysEvent");

    private final CCTStatModel model = new CCTStatModel(RuntimeEnvironment.getApplication());

    private List<String> allowed(int options, String role) {
        return Arrays.asList(model.getPropertiesForOptions(options, role));
    }

    private List<String> refused(int options, String role) {
        return Arrays.asList(model.getUnsupportedPropertiesForOptions(options, role));
    }

    @Test
    public void ownerAndInstallerGetEveryGroupInFlagOrder() {
        for (String role : new String[]{"OEM::OWNER", "OEM::INSTALLER"}) {
            assertEquals(role, EVERY_GROUP, allowed(ALL, role));
            assertEquals(role, Arrays.asList(), refused(ALL, role));
        }
    }

    @Test
    public void managerGetsAllButNotificationsAndLocation() {
        List<String> expected = new ArrayList<>(EVERY_GROUP);
        // Only Fault and SysEvent are removed, and the rest keep their full-mask order.
        expected.removeAll(Arrays.asList("Fault", "SysEvent"));
        assertEquals(expected, allowed(ALL, "OEM::MANAGER"));
        assertEquals(Arrays.asList("Notification Settings", "Thermostat Location"), refused(ALL, "OEM::MANAGER"));
    }

    @Test
    public void occupantGetsNothingAndIsToldOfEverySetting() {
        assertEquals(Arrays.asList(), allowed(ALL, "OEM::OCCUPANT"));
        assertEquals(Arrays.asList("Current Mode", "Program Schedule", "Programmable Temperature Setpoints",
                "Non-Programmable & Hold Temperature Setpoints", "Fan Setpoints",
                "Humidification / Dehumidification Settings", "Servicing Dealer", "Holiday Schedule",
                "Notification Settings", "Thermostat Location"), refused(ALL, "OEM::OCCUPANT"));
    }

    @Test
    public void onlyTheChosenBitsAreOffered() {
        assertEquals(Arrays.asList("FanStg1", "dlrName", "dlrPhone"),
                allowed(UTPropertyServiceDealer | UTPropertyFan, "OEM::OWNER"));
        assertEquals(Arrays.asList("Fan Setpoints"), refused(UTPropertyFan, "OEM::OCCUPANT"));
        // A zero mask selects nothing, even for an owner.
        assertEquals(Arrays.asList(), allowed(0, "OEM::OWNER"));
    }
}
