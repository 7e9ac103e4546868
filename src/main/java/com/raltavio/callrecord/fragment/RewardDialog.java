/*
 * Dialog fragment that inflates the reward layout and wires its single button to close the dialog.
 */
package com.raltavio.callrecord.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.raltavio.callrecord.R;

/**
 * Shown once, when the first Facebook share grants the 7-day trial. The OK button only closes it.
 */
public class RewardDialog extends DialogFragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them, for example
     * after a configuration change.
     */
    public RewardDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.dialog_reward, container, false);
        Button okButton = (Button) v.findViewById(R.id.btnok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }
}
