/*
 * Seeds MyPrefs only when Username is absent, so values that are already stored are never
 * overwritten. It then adds AddBene as the whole content view.
 */
package com.mobile.androidapprecharge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.mavennonlinercneapp.app.R;

/**
 * The launcher: shows the Add Beneficiary screen. The full app's sign-in and sender screens, which
 * store the session in MyPrefs, are not in this program: when MyPrefs holds no session, this start
 * stands in for them by storing the session_* settings of res/values.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Username alone decides this: if it exists but sendermobile or senderid does not, nothing
        // fills them in.
        if (!prefs.contains("Username")) {
            prefs.edit()
                    .putString("Username", getString(R.string.session_username))
                    .putString("Password", getString(R.string.session_password))
                    .putString("sendermobile", getString(R.string.session_sendermobile))
                    .putString("senderid", getString(R.string.session_senderid))
                    .commit();
        }
        // On recreation the FragmentManager restores the earlier AddBene itself, and adding it
        // again would put a second copy on screen.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new AddBene()).commit();
        }
    }
}
