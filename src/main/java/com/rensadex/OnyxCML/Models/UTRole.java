package com.rensadex.OnyxCML.Models;

/**
 * Grant role names that a device's grant is compared with. A flavor binds its own subclass in
 * FlavorConstants.roleContainer. Plain constants only: CCTStatModel reads these while it loads.
 */
public class UTRole {

    public String getInstallerRole() {
        return "OEM::INSTALLER";
    }

    public String getManagerRole() {
        return "OEM::MANAGER";
    }

    public String getOccupantRole() {
        return "OEM::OCCUPANT";
    }
}
