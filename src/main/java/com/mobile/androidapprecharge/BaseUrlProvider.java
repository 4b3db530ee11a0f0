/*
 * Reads the server's base URL from string resources, so the address is set outside the code.
 */
package com.mobile.androidapprecharge;

import android.content.Context;

import com.mavennonlinercneapp.app.R;

public class BaseUrlProvider {

    /** The recharge server's base URL, ending in "/", from the base_url setting. */
    public static String getBaseUrl(Context context) {
        return context.getString(R.string.base_url);
    }
}
