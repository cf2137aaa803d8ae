/*
 * Exercises the holiday list, its add and edit screens and their date and duration wheels,
 * checking the Holidays property that the stub cloud keeps as a comma-separated string. Every test
 * opens the list with openFromSettings and starts from the ten entries in HOLIDAYS. pickAndDone
 * fills and closes a wheel dialog, the Done menu item saves, and row finds a list row by its text.
 */
package com.zendara.Connect;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.rensadex.Onyx.WheelPicker;
import com.rensadex.OnyxCML.Controllers.Holidays.UTCMLHolidayFragment;
import com.zendara.Connect.OnyxCML.Controllers.Holidays.CCHolidaysFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Holidays of the owned "Living Room" (Settings page, holiday button) and its Holidays CSV. */
public class HolidaysTest extends AppDriver {
    /**
     * The starting Holidays value; tests compare against it with entries appended, replaced or
     * removed.
     */
    private static final String HOLIDAYS = "01011,X01311,X03311,X05511,07041,X09111,X10211,11111,X11451,12251";

    @Test
    public void addBasicAndAdvancedHolidays() {
        openFromSettings(R.id.holiday_button);
        // Basic: March 17 to March 18
        menu(R.id.menu_item_add_holiday);
        click(R.id.start_date);
        // This basic March 17 to March 18 entry is appended as ",03172"; the end date keeps March
        // because its month is passed as null.
        pickAndDone("March", "17");
        click(R.id.end_date);
        pickAndDone(null, "18");
        menu(R.id.menu_item_done);
        assertEquals(HOLIDAYS + ",03172", holidays());

        // Advanced: the 2nd Monday of May for 3 days
        menu(R.id.menu_item_add_holiday);
        // The toggle switches to the advanced form (month, occurrence, weekday, duration), whose
        // entry is appended starting with "X".
        menu(R.id.menu_item_complexity_toggle);
        click(R.id.month);
        pickAndDone("May", null);
        click(R.id.occurrence_2);
        click(R.id.day_2);
        click(R.id.duration);
        pickAndDone(null, "3");
        menu(R.id.menu_item_done);
        assertEquals(HOLIDAYS + ",03172,X05213", holidays());
        row("March 17 - March 18"); // the list shows the new holidays
        // 12 rows: the ten starting holidays plus the two just added.
        assertEquals(12, ((RecyclerView) view(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void editAndDeleteHolidays() {
        openFromSettings(R.id.holiday_button);
        // Moving July 4's end date to the 5th replaces "07041" with "07042" in place, without
        // appending.
        row("July 4").performClick();
        idle();
        click(R.id.end_date);
        pickAndDone(null, "5");
        menu(R.id.menu_item_done);
        assertEquals(HOLIDAYS.replace("07041", "07042"), holidays());
        row("July 4 - July 5"); // the list shows the edited holiday

        // Deleting asks for confirmation, and the entry is removed together with its trailing
        // comma.
        row("January 1").findViewById(R.id.item_delete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(HOLIDAYS.replace("07041", "07042").replace("01011,", ""), holidays());
    }

    @Test
    public void aFailedSaveKeepsTheHolidayScreenForAnotherTry() {
        openFromSettings(R.id.holiday_button);
        menu(R.id.menu_item_add_holiday);
        click(R.id.start_date);
        pickAndDone("March", "17");
        // Going offline after picking makes the save fail: a toast appears, the cloud value is
        // unchanged and the edit screen stays open for another Done.
        offline(true);
        menu(R.id.menu_item_done);
        assertEquals(string(R.string.error_updating_holidays), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof UTCMLHolidayFragment);
        assertEquals(HOLIDAYS, holidays());

        offline(false);
        menu(R.id.menu_item_done);
        // The end date was never set, so the entry ends in 1 (",03171") rather than the 2 that a
        // March 17 to 18 range produced.
        assertEquals(HOLIDAYS + ",03171", holidays());
        assertTrue(current() instanceof CCHolidaysFragment);
    }

    /** Sets the open date/duration dialog's wheels (null leaves one as it is) and presses Done. */
    private static void pickAndDone(String month, String day) {
        // dialog() returns the dialog currently shown; the wheels are looked up inside it.
        AlertDialog d = (AlertDialog) dialog();
        if (month != null) {
            ((WheelPicker) d.findViewById(R.id.month_picker)).setValue(month);
        }
        if (day != null) {
            ((WheelPicker) d.findViewById(R.id.day_picker)).setValue(day);
        }
        // The positive button acts as the dialog's Done.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The holiday list's row with this description. */
    private View row(String description) {
        ViewGroup list = view(R.id.recycler_view);
        // Only the rows the RecyclerView has attached are scanned, so a row scrolled out of view
        // fails with the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (description.equals(((TextView) row.findViewById(R.id.item_text)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + description);
    }

    private static String holidays() {
        // The stub cloud holds Holidays as a String, so the cast is needed for string comparisons.
        return (String) cloud("Holidays");
    }
}
