/*
 * Thermostat model that decides, per user role, which property groups a request may include.
 * getPropertiesForOptions turns a bitmask of option flags into property names the role may access.
 * getUnsupportedPropertiesForOptions turns the same mask into readable labels for the groups the
 * role is denied. The role names are read from the flavor's role container once, when the class
 * loads.
 */
package com.zendara.Connect.OnyxCML.Models;

import android.content.Context;

import com.rensadex.Onyx.FlavorConstants;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;

public class CCTStatModel extends UTCMLTStatModel {
    /**
     * Static finals, so these names are fixed when the class loads and any later change in the
     * container is not seen.
     */
    public static final String USER_ROLE_INSTALLER = FlavorConstants.roleContainer.getInstallerRole();
    public static final String USER_ROLE_MANAGER = FlavorConstants.roleContainer.getManagerRole();
    public static final String USER_ROLE_OCCUPANT = FlavorConstants.roleContainer.getOccupantRole();

    public CCTStatModel(Context context) {
        super(context);
    }

    // Overridden so we can account for different user roles supported for this platform
    @Override
    public String[] getPropertiesForOptions(int options, String userRole) {

        // Groups are added in a fixed order, mode first and notifications last, so the array order
        // does not depend on the order of the flags.
        ArrayList<String> properties = new ArrayList<>();

        // Each flag is tested with a bitwise AND, so several groups can be asked for at once;
        // userRole must be non-null since equals is called on it.
        if ((options & UTPropertyMode) > 0 &&
            (userRole.equals(USER_ROLE_OWNER) ||
             userRole.equals(USER_ROLE_INSTALLER) ||
             userRole.equals(USER_ROLE_MANAGER))) {
            // Owner, installer and manager roles get every requested group except notifications;
            // any other role, such as occupant, gets none.
            properties.addAll(modeProperties());
        }

        if ((options & UTPropertyProgram) > 0 &&
            (userRole.equals(USER_ROLE_OWNER) ||
             userRole.equals(USER_ROLE_INSTALLER) ||
             userRole.equals(USER_ROLE_MANAGER))) {
            properties.addAll(programProperties());
        }

        if ((options & UTPropertySetpointsDefault) > 0 &&
            (userRole.equals(USER_ROLE_OWNER) ||
             userRole.equals(USER_ROLE_INSTALLER) ||
             userRole.equals(USER_ROLE_MANAGER))) {
            properties.addAll(setpointDefaultProperties());
        }

        if ((options & UTPropertySetpoints) > 0 &&
            (userRole.equals(USER_ROLE_OWNER) ||
             userRole.equals(USER_ROLE_INSTALLER) ||
             userRole.equals(USER_ROLE_MANAGER))) {
            properties.addAll(setpointProperties());
        }

        if ((options & UTPropertyFan) > 0 &&
            (userRole.equals(USER_ROLE_OWNER) ||
             userRole.equals(USER_ROLE_INSTALLER) ||
             userRole.equals(USER_ROLE_MANAGER))) {
            properties.addAll(fanProperties());
        }

        if ((options & UTPropertyHumidity) > 0 &&
            (userRole.equals(USER_ROLE_OWNER) ||
             userRole.equals(USER_ROLE_INSTALLER) ||
             userRole.equals(USER_ROLE_MANAGER))) {
            properties.addAll(humidityProperties());
        }

        if ((options & UTPropertyServiceDealer) > 0 &&
            (userRole.equals(USER_ROLE_OWNER) ||
             userRole.equals(USER_ROLE_INSTALLER) ||
             userRole.equals(USER_ROLE_MANAGER))) {
            properties.addAll(serviceDealerProperties());
        }

        if ((options & UTPropertyHoliday) > 0 &&
            (userRole.equals(USER_ROLE_OWNER) ||
             userRole.equals(USER_ROLE_INSTALLER) ||
             userRole.equals(USER_ROLE_MANAGER))) {
            properties.addAll(holidayProperties());
        }

        // Notifications are narrower: managers are left out here.
        if ((options & UTPropertyNotifications) > 0 &&
            (userRole.equals(USER_ROLE_OWNER) ||
             userRole.equals(USER_ROLE_INSTALLER))) {
            properties.addAll(notificationProperties());
        }

        // E.g. options of mode plus notifications with the manager role give only the mode
        // properties; an occupant gets an empty array.
        return properties.toArray(new String[properties.size()]);
    }

    // Accounts for the different user roles supported for this platform
    public String[] getUnsupportedPropertiesForOptions(int options, String userRole) {
        // Each test is the negation of the matching test in getPropertiesForOptions, so for those
        // groups a requested flag lands in exactly one of the two results.
        ArrayList<String> properties = new ArrayList<>();

        if ((options & UTPropertyMode) > 0 &&
            (!userRole.equals(USER_ROLE_OWNER) &&
             !userRole.equals(USER_ROLE_INSTALLER) &&
             !userRole.equals(USER_ROLE_MANAGER))) {
            // Labels are readable names for telling the user what the role cannot reach, not
            // property names.
            properties.add("Current Mode");
        }

        if ((options & UTPropertyProgram) > 0 &&
            (!userRole.equals(USER_ROLE_OWNER) &&
             !userRole.equals(USER_ROLE_INSTALLER) &&
             !userRole.equals(USER_ROLE_MANAGER))) {
            properties.add("Program Schedule");
        }

        if ((options & UTPropertySetpointsDefault) > 0 &&
            (!userRole.equals(USER_ROLE_OWNER) &&
             !userRole.equals(USER_ROLE_INSTALLER) &&
             !userRole.equals(USER_ROLE_MANAGER))) {
            properties.add("Programmable Temperature Setpoints");
        }

        if ((options & UTPropertySetpoints) > 0 &&
            (!userRole.equals(USER_ROLE_OWNER) &&
             !userRole.equals(USER_ROLE_INSTALLER) &&
             !userRole.equals(USER_ROLE_MANAGER))) {
            properties.add("Non-Programmable & Hold Temperature Setpoints");
        }

        if ((options & UTPropertyFan) > 0 &&
            (!userRole.equals(USER_ROLE_OWNER) &&
             !userRole.equals(USER_ROLE_INSTALLER) &&
             !userRole.equals(USER_ROLE_MANAGER))) {
            properties.add("Fan Setpoints");
        }

        if ((options & UTPropertyHumidity) > 0 &&
            (!userRole.equals(USER_ROLE_OWNER) &&
             !userRole.equals(USER_ROLE_INSTALLER) &&
             !userRole.equals(USER_ROLE_MANAGER))) {
            properties.add("Humidification / Dehumidification Settings");
        }

        if ((options & UTPropertyServiceDealer) > 0 &&
            (!userRole.equals(USER_ROLE_OWNER) &&
             !userRole.equals(USER_ROLE_INSTALLER) &&
             !userRole.equals(USER_ROLE_MANAGER))) {
            properties.add("Servicing Dealer");
        }

        if ((options & UTPropertyHoliday) > 0 &&
            (!userRole.equals(USER_ROLE_OWNER) &&
             !userRole.equals(USER_ROLE_INSTALLER) &&
             !userRole.equals(USER_ROLE_MANAGER))) {
            properties.add("Holiday Schedule");
        }

        // Notifications and location are denied to every role but owner and installer, so a
        // manager asking for them gets both labels here.
        if ((options & UTPropertyNotifications) > 0 &&
            (!userRole.equals(USER_ROLE_OWNER) &&
             !userRole.equals(USER_ROLE_INSTALLER))) {
            properties.add("Notification Settings");
        }

        // Location is tested only in this method; getPropertiesForOptions adds nothing for it.
        if ((options & UTPropertyLocation) > 0 &&
            (!userRole.equals(USER_ROLE_OWNER) &&
             !userRole.equals(USER_ROLE_INSTALLER))) {
            properties.add("Thermostat Location");
        }

        // E.g. an occupant asking for mode and fan gets "Current Mode" then "Fan Setpoints".
        return properties.toArray(new String[properties.size()]);
    }
}
