package a.k.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The fragment base class of the app's screens: the host calls X to create and b0 to make the view. */
public class d_2 extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        X(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return b0(inflater, container, savedInstanceState);
    }

    public void X(Bundle savedInstanceState) {
    }

    public View b0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public final Activity f() {
        return getActivity();
    }

    public final Context m() {
        return getContext();
    }

    public final String C(int resId) {
        return getString(resId);
    }

    public final Resources x() {
        return getResources();
    }
}
