/*
 * Runs Facebook sign-in and a share-for-trial offer against the app's server. onCreate starts
 * fetchSessionData, whose reply fills sessionData. registerUser, loginToServer and sendLogout all
 * post that value, and they warn or skip while it is still empty. A successful login starts a
 * Graph request whose reply is saved to prefs and passed to registerUser; the server's
 * share_status then either marks the user as shared or opens the share prompt. A first completed
 * share grants the trial locally, shows RewardDialog, schedules an alarm a week ahead and calls
 * loginToServer, while the token tracker posts a logout and clears the profile when the token goes
 * away.
 */
package com.raltavio.callrecord.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.raltavio.callrecord.R;
import com.raltavio.callrecord.app.MyApp;
import com.raltavio.callrecord.fragment.RewardDialog;
import com.raltavio.callrecord.service.AlarmReceiver;
import com.raltavio.callrecord.util.ApiConstants;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
    /**
     * isPaused starts false, so the first onResume after onCreate never opens the PIN screen.
     * onPause sets it, and the PIN result or onBackPressed clears it. pinCodeShown stops the PIN
     * screen from being opened again while it is already up.
     */
    boolean isPaused = false, pinCodeShown = false;
    private TextView messageText;
    private TextView nameText;
    private AppPreferences prefs;
    private CallbackManager callbackManager;
    /**
     * userName, facebookId and email are filled from the Graph reply in onCompleted just before
     * registerUser, which reads them when Volley builds the request body.
     */
    private String userName;
    private String facebookId;
    /**
     * Server value from fetchSessionData's reply; it stays null until that asynchronous reply
     * arrives, and every outgoing request checks it first.
     */
    private String sessionData;
    private String email;
    private ShareDialog shareDialog;
    Context context;

    /**
     * Reacts only when the token becomes null, that is, on sign-out; a new or refreshed token is
     * ignored here. The logout post is queued before logoutUser clears the profile and closes the
     * screen.
     */
    private final AccessTokenTracker accessTokenTracker = new AccessTokenTracker() {
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            if (currentAccessToken == null) {
                sendLogout(prefs.getFacebookUser());
                Log.e("Facebook", "onLogout Catched");
                messageText.setVisibility(View.INVISIBLE);
                nameText.setText("");
                logoutUser();
            }
        }
    };

    /**
     * The email is passed in because getParams runs later, when Volley builds the body. With no
     * sessionData yet, the logout is skipped without notice, and the server's reply is ignored.
     */
    private void sendLogout(final String userEmail) {
        if (sessionData != null && sessionData.length() != 0) {
            StringRequest logoutRequest = new StringRequest(
                    StringRequest.Method.POST, ApiConstants.apiSloPref, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("json logout", "error " + error.getMessage());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // These requests send form-encoded bodies: the header names the type and
                    // getParams supplies the fields.
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("data", sessionData);
                    params.put("email", userEmail);
                    return params;
                }
            };
            MyApp.getInstance().addToRequestQueue(logoutRequest);
        }
    }

    /**
     * Empty name and picture make onCreate skip the signed-in display next time, and the shared
     * flag is reset; the stored Facebook email is left as it is.
     */
    private void logoutUser() {
        if (prefs != null) {
            prefs.setFacebookName("");
            prefs.setFacebookPicture("");
            prefs.setShared(false);
            onBackPressed();
        }
    }

    /**
     * Posts with no parameters, and a JSON reply holding a "result" string becomes sessionData. A
     * reply without that key leaves sessionData unchanged, and unparseable text is only printed,
     * so sign-in requests then show "Sign In fail".
     */
    private void fetchSessionData() {
        StringRequest stringRequestLogin = new StringRequest(
                StringRequest.Method.POST, ApiConstants.apiKeyPref, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jObj;
                try {
                    jObj = new JSONObject(response);
                    if (jObj.has("result")) {
                        sessionData = jObj.getString("result");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("json api", "error " + error.getMessage());
            }
        });
        MyApp.getInstance().addToRequestQueue(stringRequestLogin);
    }

    /**
     * Called after a first successful share. It sends sessionData, the fixed type "facebook" and
     * product "Trail", the stored Facebook email, empty token and transaction fields, and the
     * device id. Any successful reply closes the screen; an error is only logged and the screen
     * stays open.
     */
    private void loginToServer() {
        if (sessionData != null && sessionData.length() != 0) {
            StringRequest stringRequestLogin = new StringRequest(
                    StringRequest.Method.POST, ApiConstants.apiSharePref, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    onBackPressed();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("json login", "error " + error.getMessage());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("data", sessionData);
                    params.put("type", "facebook");
                    params.put("email_id", prefs.getFacebookUser());
                    params.put("token", "");
                    params.put("trasaction_id", "");
                    params.put("imei_number", AppUtils.getDeviceId(WelcomeActivity.this));
                    params.put("product_id", "Trail");
                    return params;
                }

            };
            MyApp.getInstance().addToRequestQueue(stringRequestLogin);
        } else {
            Toast.makeText(getApplicationContext(), "Sign In fail", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The reply must hold a "result" object, or the JSONException is logged and nothing changes on
     * screen. If the object has a "uid", the name is shown. A share_status of "1" (case ignored)
     * marks the user as already shared; any other value opens the share prompt, and a result
     * without uid does nothing.
     */
    private void registerUser() {
        if (sessionData != null && sessionData.length() != 0) {
            StringRequest stringRequestLogin = new StringRequest(
                    StringRequest.Method.POST, ApiConstants.apiSlPref, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject jObj;
                    try {
                        jObj = new JSONObject(response);
                        JSONObject resultJSONObject = jObj.getJSONObject("result");
                        if (resultJSONObject.has("uid")) {
                            messageText.setVisibility(View.VISIBLE);
                            nameText.setText(userName);
                            if (resultJSONObject.getString("share_status").equalsIgnoreCase("1")) {
                                prefs.setShared(true);
                                messageText.setText(getText(R.string.shareFbtrailed));
                            } else {
                                showShareDialog();
                            }
                        }
                    } catch (JSONException e1) {
                        Log.e("json login error", "error " + e1.getMessage());
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("json login", "error " + error.getMessage());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("data", sessionData);
                    // Read when Volley builds the body, after onCompleted has set these fields;
                    // the image field is always sent empty.
                    params.put("username", userName);
                    params.put("email", email);
                    params.put("fbuserid", facebookId);
                    params.put("image", "");
                    params.put("imei_number", AppUtils.getDeviceId(WelcomeActivity.this));
                    return params;
                }

            };
            MyApp.getInstance().addToRequestQueue(stringRequestLogin);
        } else {
            Toast.makeText(getApplicationContext(), "Sign In fail", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The Share button acts only when ShareDialog.canShow allows link content; otherwise it just
     * closes the prompt. The link is the app's Play Store page with the stored referral as
     * referrer, and the share outcome reaches the callback registered in onCreate.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Share On FB")
                .setMessage("Share Advance Call Recorder Post Application in Facebook and Get Free Trail")
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (ShareDialog.canShow(ShareLinkContent.class)) {
                            ShareLinkContent content =
                                    new ShareLinkContent.Builder()
                                            .setQuote("Let me recommend you this application")
                                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=" + prefs.getReferral()))
                                            .build();
                            shareDialog.show(content);

                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }


    /**
     * Example: INTERVAL_DAY * 7 = 86,400,000 × 7 = 604,800,000 ms added to the current wall-clock
     * time. RTC_WAKEUP wakes the device to deliver the alarm to AlarmReceiver with the extra
     * requestCode "Trail".
     */
    private void scheduleTrialAlarm() {
        Intent intent = new Intent(WelcomeActivity.this, AlarmReceiver.class);
        intent.putExtra("requestCode", "Trail");
        PendingIntent pendingIntent;
        // Request code 9 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call. A
        // repeat call therefore updates its extras, and set replaces the pending alarm rather than
        // adding a second one.
        pendingIntent = PendingIntent.getBroadcast(WelcomeActivity.this, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // If no AlarmManager is returned, no alarm is scheduled and nothing reports it.
        if (alarmManager != null) {
            // fire one week from now
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result back to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // The PIN screen answers just before onResume: that resume asks no more, the next pause
        // asks again. Leaving it without the PIN closes this screen.
        if (requestCode == 210) {
            isPaused = pinCodeShown = false;
            if (resultCode != RESULT_OK)
                finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The logout, server-login reply and billing link all close the screen through this
        // method, and isPaused is cleared first.
        isPaused = false;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Prefs come from the application context. setTheme must come before setContentView so the
        // inflated layout takes the stored theme.
        prefs = AppPreferences.getInstance(getApplicationContext());
        setTheme(prefs.getAppTheme());
        setContentView(R.layout.activity_welcome);
        messageText = (TextView) findViewById(R.id.txtmsg);
        nameText = (TextView) findViewById(R.id.txtname);

        shareDialog = new ShareDialog(this);
        callbackManager = CallbackManager.Factory.create();
        // Started before any sign-in UI is wired, so the reply can arrive while the user is still
        // signing in; nothing waits for it.
        fetchSessionData();
        // A stored name means an earlier sign-in: the name is shown, and if the share is still
        // pending, the share message is shown too, which opens billing when tapped.
        if (!AppUtils.isNullOrEmpty(prefs.getFacebookName())) {
            nameText.setText(prefs.getFacebookName());
            if (!prefs.isShared()) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(getText(R.string.shareFb));
            }
        }

        // Opens BillingActivity and then closes this screen through onBackPressed.
        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, BillingActivity.class));
                onBackPressed();
            }
        });

        LoginButton loginButton = (LoginButton) findViewById(R.id.loginButton);
        // The "email" permission is needed because onCompleted reads "email" first. If it is
        // absent, JSONException skips every prefs write and registerUser, and sign-in fails.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), R.string.com_facebook_loginview_cancel_action, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e("error", "error " + error.getMessage());
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                // The profile comes from a separate asynchronous Graph call; only its reply
                // triggers the profile writes and registerUser.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // A failed request gives no object, and fails as a reply without email.
                            if (object == null) throw new JSONException(String.valueOf(response.getError()));
                            email = object.getString("email");
                            facebookId = (String) object.get("id");
                            userName = (String) object.get("name");
                            prefs.setFacebookName(userName);
                            prefs.setFacebookUser(email);
                            prefs.setFacebookPicture("https://graph.facebook.com/" + facebookId + "/picture?type=large");

                            registerUser();
                            Log.e("LoginActivity",
                                    email + " https://graph.facebook.com/" + facebookId + "/picture?type=large");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Sign In fail", Toast.LENGTH_LONG).show();
                        }
                    }

                });
                Bundle parameters = new Bundle();
                // Asks Graph for id, name, email and a 120x120 picture. The stored picture URL is
                // built from the id instead, with type=large.
                parameters.putString("fields", "id,name,email,picture.width(120).height(120)");
                request.setParameters(parameters);
                request.executeAsync();
                // Shown at once with the Facebook user id, before the Graph reply arrives.
                Toast.makeText(getApplicationContext(), loginResult.getAccessToken().getUserId(), Toast.LENGTH_SHORT).show();
            }


        });

        accessTokenTracker.startTracking();

        // Only the first share counts: once prefs.isShared() is true, later shares do nothing. The
        // flags are saved before loginToServer, so the trial holds locally even if that post fails
        // or sessionData is missing.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (!prefs.isShared()) {
                    Toast.makeText(getApplicationContext(), "Application Shared To Facebook", Toast.LENGTH_LONG).show();
                    prefs.setTrail(true);
                    prefs.setShared(true);
                    new RewardDialog().show(getSupportFragmentManager(), "Reward Dialog");
                    scheduleTrialAlarm();
                    loginToServer();
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Started in onCreate; a closed screen no longer follows the token.
        accessTokenTracker.stopTracking();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // Copies the private-mode flag into MainActivity's static field and clears
        // MainActivity.wasStopped on every pause.
        MainActivity.privateModeOn = prefs.isPrivate();
        MainActivity.wasStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from a pause, private mode is switched off. pinCodeShown stays set until the
        // PIN screen answers, so it opens once per return.
        if (isPaused && !pinCodeShown) {
            prefs.setPrivate(false);
            if (prefs.isProtection()) {      // protection is enabled
                pinCodeShown = true;
                // Request code 210 ties the PIN screen's answer to the check in onActivityResult.
                Intent pinIntent = new Intent(this, PinCodeActivity.class);
                startActivityForResult(pinIntent, 210);
            }
        }
        // setStatusBarColor needs API 21. The bar turns red in private mode, else the theme's
        // colour is set back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (prefs.isPrivate()) {
                window.setStatusBarColor(Color.RED);
            } else {
                window.setStatusBarColor(AppUtils.getStatusBarColor(this));
            }
        }
    }

}
