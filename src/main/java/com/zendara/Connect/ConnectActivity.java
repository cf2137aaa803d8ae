package com.zendara.Connect;

import com.rensadex.Onyx.LoginFragment;
import com.rensadex.Onyx.OnyxActivity;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;

/**
 * The carrier_cml build's launcher activity: the single activity, starting on this flavor's login.
 */
public class ConnectActivity extends OnyxActivity {

    @Override
    public LoginFragment getLoginFragment() {
        return new CCLoginFragment();
    }
}
