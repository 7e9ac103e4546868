/*
 * Runs a two-state exit dialog. One state shows a message with feedback and rate-us buttons, the
 * other shows a text field for writing feedback. The feedback button switches between the states
 * by sliding the message and input past each other and relabelling the title and both buttons. The
 * rate button acts on the current state: in the input state it submits non-empty text through
 * MainActivity when a network is available, and in the message state it opens the app's store
 * listing.
 */
package com.raltavio.callrecord.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.activity.MainActivity;
import com.raltavio.callrecord.util.AppUtils;

public class FeedbackDialog extends DialogFragment {
    private AppCompatButton feedbackButton, rateButton;
    private EditText feedbackInput;
    private TextView messageText, titleText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_exit, container, false);
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        feedbackInput = (EditText) v.findViewById(R.id.editText);
        titleText = (TextView) v.findViewById(R.id.txtTitle);
        messageText = (TextView) v.findViewById(R.id.txtMsg);
        feedbackButton = (AppCompatButton) v.findViewById(R.id.btnfeedback);
        rateButton = (AppCompatButton) v.findViewById(R.id.btnrateus);
        // One Animation instance is loaded here and reused by the title and both buttons on every
        // click.
        final Animation textAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.text_change_animation);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation;
                Animation.AnimationListener listener = null;
                // The input is showing, so this returns to the message state.
                if (feedbackInput.getVisibility() == View.VISIBLE) {
                    Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
                    feedbackInput.startAnimation(slide);
                    feedbackInput.setVisibility(View.GONE);
                    messageText.setVisibility(View.VISIBLE);
                    messageText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in));
                    titleText.startAnimation(textAnimation);
                    feedbackButton.startAnimation(textAnimation);
                    rateButton.startAnimation(textAnimation);
                    animation = textAnimation;
                    listener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The labels change when the shared text animation starts, so the new
                            // wording appears as the animation plays.
                            titleText.setText(getString(R.string.exittitle));
                            feedbackButton.setText(getString(R.string.feedback));
                            rateButton.setText(getString(R.string.rateus));
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    };
                } else {
                    Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
                    messageText.startAnimation(slide);
                    messageText.setVisibility(View.GONE);
                    // Switches to the input state, focusing the field so typing can begin at once.
                    feedbackInput.setVisibility(View.VISIBLE);
                    feedbackInput.requestFocus();
                    feedbackInput.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in));
                    titleText.startAnimation(textAnimation);
                    feedbackButton.startAnimation(textAnimation);
                    rateButton.startAnimation(textAnimation);
                    animation = textAnimation;
                    listener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            titleText.setText(getString(R.string.feedback));
                            // In this state the feedback button reads as cancel, and the rate
                            // button is labelled for sending feedback.
                            feedbackButton.setText(getString(android.R.string.cancel));
                            rateButton.setText(getString(R.string.feedback));
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    };
                }
                // Because textAnimation is shared, each click replaces its previous listener, so
                // only the labels of the latest switch are applied.
                animation.setAnimationListener(listener);
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action depends on the state: submit when the input is showing, otherwise
                // open the store.
                if (feedbackInput.getVisibility() == View.VISIBLE) {
                    // Empty input only shows a toast, and the dialog stays open.
                    if (feedbackInput.getText().toString().length() > 0) {
                        // A detached dialog has no activity to check the network with or to submit
                        // through.
                        if (getActivity() == null)
                            return;
                        if (AppUtils.isNetworkAvailable(getActivity())) {
                            // The host activity must be MainActivity, otherwise the cast throws.
                            dismiss();
                            ((MainActivity) getActivity()).submitFeedback(feedbackInput.getText().toString());
                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.nonet),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.feedbackerror),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    dismiss();
                    if (getActivity() == null)
                        return;
                    final String appPackageName = getActivity().getPackageName();
                    // The market scheme is handled by an installed store app. If no activity
                    // handles it, the catch opens the same listing through the web URL instead.
                    Uri uri = Uri.parse("market://details?id=" + appPackageName);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the opened store screen out of the back stack once the user
                    // leaves it.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                    }
                }
            }
        });
        return v;
    }
}
