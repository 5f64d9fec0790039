package com.valbevia.ui.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the web view fragments. mActivity is the host, set when the fragment is attached.
 * onBackPressed is not a framework callback; each fragment implements what Back does in it.
 */
public abstract class BaseFragment extends Fragment {

    protected AppCompatActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (AppCompatActivity) context;
    }

    public abstract void onBackPressed();
}
