/*
 * Shows the fragment_login layout and nothing else: no listeners, state or data are set up, only
 * the inflated view is returned.
 */
package com.raltavio.callrecord.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltavio.callrecord.R;

public class LoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_login, container, false);
        return rootView;
    }
}
