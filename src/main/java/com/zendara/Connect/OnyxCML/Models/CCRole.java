package com.zendara.Connect.OnyxCML.Models;

import com.rensadex.OnyxCML.Models.UTRole;

/**
 * Role names of this flavor; it uses the same grant roles as the CML line.
 */
public class CCRole extends UTRole {
}
