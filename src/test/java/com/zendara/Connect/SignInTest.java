/*
 * Checks sign-in from the login screen. A good sign-in shows CCDevicesGroupedFragment, whose
 * groups start with All Systems and include Home and Rentals. A wrong password or an empty field
 * keeps CCLoginFragment and shows a different error message for each case.
 */
package com.zendara.Connect;

import android.widget.ExpandableListView;

import com.mitenia.aylasdk.AylaGroup;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.GroupedDevicesAdapter;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Signing in opens the grouped device list; a wrong password or an empty field is refused. */
public class SignInTest extends AppDriver {

    @Test
    public void signInOpensTheGroupedDeviceList() {
        startSignedIn();
        assertTrue(current() instanceof CCDevicesGroupedFragment);
        GroupedDevicesAdapter adapter = (GroupedDevicesAdapter)
                ((ExpandableListView) view(R.id.expandable_list_view)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        // Group names are read from the adapter rather than the views, so collapsed or off-screen
        // groups count too.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            AylaGroup group = adapter.getGroup(i);
            names.add(group.name);
        }
        assertEquals("All Systems", names.get(0));
        assertTrue(names.contains("Home"));
        assertTrue(names.contains("Rentals"));
        // Child count of group 0, the All Systems group just checked.
        assertEquals(6, adapter.getChildrenCount(0));
    }

    @Test
    public void wrongPasswordIsRefused() {
        startPastLicences();
        signIn(EMAIL, "Wrong2024");
        assertTrue(current() instanceof CCLoginFragment);
        assertEquals(string(R.string.error_invalid_email_password), dialogMessage());
    }

    @Test
    public void emptyFieldIsRefused() {
        startPastLicences();
        // An empty password with the email filled is enough to get the empty-field message.
        signIn(EMAIL, "");
        assertTrue(current() instanceof CCLoginFragment);
        assertEquals(string(R.string.error_no_email_password), dialogMessage());
    }
}
