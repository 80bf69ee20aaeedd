/*
 * Login activity whose static initializer sets the shared LoginActivity app ID when this class is
 * first loaded.
 */
package com.solsatra.android.GloftRF14;

import com.facebook.login.LoginActivity;

public class Facebook_Wrapper extends LoginActivity {

    static {
    	LoginActivity.APP_ID = "YOUR_FACEBOOK_APP_ID";
    }

}
