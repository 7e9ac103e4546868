/*
 * Runs a foreground service that records a call's audio while the fused location provider sends
 * position updates, and stores each non-null location's latitude and longitude as strings in
 * AppPreferences. onStartCommand acts on the intent action. The start action connects the location
 * client, creates one recorder chosen by API level (AudioRecorder from Android N, AudioCaptureTask
 * before it) and posts the ongoing notification; the stop actions end the service on a new thread,
 * and onDestroy then stops whichever recorder exists and the location updates. When overlayEnabled
 * is true, onCreate also adds a draggable floating widget and a hidden remove target to the
 * WindowManager. OverlayTouchListener moves and snaps that widget, opens the options popup on a
 * tap, and stops the service when the widget is dropped on the target after a long press, using
 * the screen size and touch fields shared with the service.
 */
package com.raltavio.callrecord.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.activity.BillingActivity;
import com.raltavio.callrecord.activity.SplashActivity;
import com.raltavio.callrecord.listener.CallStateCallback;
import com.raltavio.callrecord.listener.OverlayCloseListener;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.util.AudioCaptureTask;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AudioRecorder;
import com.raltavio.callrecord.util.ListItem;
import com.raltavio.callrecord.view.OptionsPopup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements the Google API connection callbacks and the location listener itself, so one object
 * receives connection events and location fixes for the client built in onStartCommand.
 */
public class ForgroundCallRecordingService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    // Notification
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Only assigned while the overlay is being built; onStartCommand treats its background as an
     * AnimationDrawable.
     */
    GifImageView gifView;
    AnimationDrawable animationDrawable;
    // Record audio
    AudioCaptureTask legacyRecorder;
    /**
     * Used from Android N on, with pause and resume; before N, legacyRecorder is used instead, so
     * each start creates only one of the two.
     */
    private AudioRecorder recorder;
    /**
     * Set to true after a recorder starts and flipped by the options menu; it picks the Pause or
     * Resume label and which recorder call is made.
     */
    private boolean isRecording;
    /**
     * Passed to whichever recorder is created; it is null unless onCreate built the overlay, in
     * which case onClose stops the animation and removes both overlay windows.
     */
    OverlayCloseListener recordingListener;

    /**
     * One request object, configured in the start action before apiClient.connect() so that
     * onConnected sees its intervals and priority.
     */
    private final LocationRequest locationRequest = new LocationRequest();
    private GoogleApiClient apiClient;
    private boolean locationStarted = false;
    /**
     * Assigned only in the start action, before the location client connects, so onLocationChanged
     * and the options menu can use it afterwards.
     */
    private AppPreferences settings;

    /**
     * Stays null unless the overlay is enabled; onConfigurationChanged returns early on null.
     */
    View floatingView;
    LinearLayout rootLayout;
    Context appContext;
    /**
     * Gates everything overlay-related in onCreate; while it is false, windowManager,
     * floatingView, removeView and removeIcon stay null.
     */
    private boolean overlayEnabled = false;
    WindowManager windowManager;
    View removeView;
    ImageView removeIcon;

    // Display information
    Point screenSize = new Point();
    /**
     * startX and startY hold the widget's window position at ACTION_DOWN, and touchDownX and
     * touchDownY hold the raw pointer position then; a move adds the pointer delta to the start
     * position.
     */
    int startX;
    int startY;
    int touchDownX;
    int touchDownY;

    /**
     * Static, so one value is shared by every instance; it must be set before the start action for
     * the recorder to receive it.
     */
    static CallStateCallback callback;

    // Options menu
    OptionsPopup optionsMenu;


    /**
     * Fills screenSize in pixels from the default display; snapToSide, the remove-zone test and
     * the y clamping all read it.
     */
    private void updateScreenSize() {
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    /**
     * The left half, including the exact midpoint, snaps left. On a 1080 px wide screen, x = 540
     * goes left and x = 541 goes right.
     */
    void snapToSide(int x) {
        if (x <= screenSize.x / 2) {
            slideOutLeft(x);
        } else {
            slideOutRight(x);
        }
    }

    /**
     * Builds the remove target as its own window above other apps, added hidden and positioned
     * later by updateRemoveViewPosition.
     */
    private void addRemoveView(LayoutInflater inflater) {

        removeView = inflater.inflate(R.layout.remove_floating_widget_layout, null);
        WindowManager.LayoutParams paramRemove;
        // Before Android O the system-alert window type is used; from O on, apps must use
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            paramRemove = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            paramRemove = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }

        // Remove view appear at center bottom of the screen.
        paramRemove.gravity = Gravity.START | Gravity.TOP;

        // Kept GONE until LongPressRunnable shows it; ACTION_UP hides it again.
        removeView.setVisibility(View.GONE);
        removeIcon = ((ImageView) removeView.findViewById(R.id.remove_img));
        // The window is added at x = y = 0 from the top-left gravity; its real spot is set each
        // time the long press fires.
        windowManager.addView(removeView, paramRemove);
    }
    /**
     * Calling startForeground again with the same id 1 replaces the posted notification with one
     * rebuilt from the stored builder, so startForegroundNotification must have run first.
     */
    private void updateNotificationText(String text) {
        notificationBuilder.setContentTitle(text);
        startForeground(1, notificationBuilder.build());
    }

    private void attachTouchListener() {
        // The listener sits on the widget's root container, so drags anywhere on the widget move
        // the whole floating window.
        floatingView.findViewById(R.id.root_container).setOnTouchListener(new OverlayTouchListener(this));
    }

    /**
     * A 500 ms timer ticking every 5 ms; step counts elapsed 5 ms intervals (with 450 ms left,
     * step is 10) and drives x on each tick. onFinish always leaves the widget at x = 0 on the
     * left edge.
     */
    private void slideOutLeft(final int currentX) {
        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                params.x = 0 - (int) (currentX * currentX * step);
                windowManager.updateViewLayout(floatingView, params);
            }

            public void onFinish() {
                params.x = 0;
                // The final update is made only if the window manager reference is still set.
                if (windowManager != null) windowManager.updateViewLayout(floatingView, params);
            }
        }.start();
    }

    /**
     * Centres the remove target horizontally and places it a 25 dp margin above the bottom. With a
     * 1080x1920 screen, a 200x200 view and a 66 px margin, x = 440 and y = 1920 - 266 = 1654.
     */
    final void updateRemoveViewPosition() {
        WindowManager.LayoutParams paramRemove = (WindowManager.LayoutParams) removeView.getLayoutParams();
        int _xCenter = (screenSize.x - removeView.getWidth()) / 2;
        int _yCenter = screenSize.y - (removeView.getHeight() + getRemoveMarginPx());
        paramRemove.x = _xCenter;
        paramRemove.y = _yCenter;
        windowManager.updateViewLayout(removeView, paramRemove);
    }

    /**
     * Same 500 ms timer as slideOutLeft, but onFinish aligns the widget's right edge with the
     * screen edge: a 1080 px screen and a 350 px widget end at x = 730.
     */
    private void slideOutRight(final int currentX) {
        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                params.x = (int) (screenSize.x + currentX * currentX * step - floatingView.getWidth());
                windowManager.updateViewLayout(floatingView, params);
            }

            public void onFinish() {
                params.x = screenSize.x - floatingView.getWidth();
                if (windowManager != null) windowManager.updateViewLayout(floatingView, params);
            }
        }.start();
    }


    /**
     * Converts 25 dp to pixels, rounding up; at density 2.625 this gives 65.625, so 66 px.
     */
    final int getRemoveMarginPx() {
        return (int) Math.ceil((25f) * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a new popup on each call with four items whose ids 1 to 4 are matched in onItemClick;
     * the first and third labels reflect the current recording and speakerphone state.
     */
    final void showOptionsMenu() {
        ListItem resumeAction;
        final AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (isRecording) {
            resumeAction = new ListItem(1, "Pause Recording", getResources().getDrawable(R.drawable.ic_recording_pause));
        } else {
            resumeAction = new ListItem(1, "Resume Recording", getResources().getDrawable(R.drawable.ic_recording_play));
        }

        ListItem exit = new ListItem(2, "Stop Recording", getResources().getDrawable(R.drawable.ic_call_blocked_inactive));

        ListItem speakerAction;
        if (audioManager.isSpeakerphoneOn()) {
            speakerAction = new ListItem(3, "Speaker Off", getResources().getDrawable(R.drawable.ic_speaker_mute));
        } else {
            speakerAction = new ListItem(3, "Speaker On", getResources().getDrawable(R.drawable.ic_speaker));
        }
        // The extra fourth argument is a colour string for this entry only.
        ListItem buyPremium = new ListItem(4, "Buy premium", getResources().getDrawable(R.drawable.ic_menu_premium), "#af0c0a");


        optionsMenu = new OptionsPopup(this);

        // add items to popup
        optionsMenu.addActionItem(resumeAction);
        optionsMenu.addActionItem(exit);
        optionsMenu.addActionItem(speakerAction);
        optionsMenu.addActionItem(buyPremium);

        // set the listener for popup
        optionsMenu.setItemListener(new OptionsPopup.ActionItemListener() {
            @Override
            public void onItemClick(OptionsPopup source, int pos, int action_id) {

                source.getItem(pos);

                // here we can filter which action item was clicked
                if (action_id == 1) {
                    // From N on, AudioRecorder is paused or resumed in place; before N, the legacy
                    // recorder is stopped and started again, and no notification or toast is
                    // shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (isRecording) {

                            recorder.pause();
                            // The notification title changes only when the isPrompt preference is
                            // on.
                            if (settings.isPrompt())
                                updateNotificationText("Recording Paused");
                            isRecording = false;
                            Toast.makeText(getApplicationContext(), "Recording false ", Toast.LENGTH_SHORT).show();
                        } else {
                            recorder.resume();
                            isRecording = true;
                            if (settings.isPrompt())
                                updateNotificationText("Recording In Progress");

                            Toast.makeText(getApplicationContext(), "Recording true ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (isRecording) {

                            legacyRecorder.stopRecording(false);
                            isRecording = false;
                        } else {
                            legacyRecorder.startRecording(true);

                            isRecording = true;
                        }
                    }
                } else if (action_id == 2) {
                    // Stopping the service leads to onDestroy, which stops the recorder and the
                    // location updates.
                    appContext.stopService(new Intent(appContext, ForgroundCallRecordingService.class));
                } else if (action_id == 3) {
                    // The audio mode is switched to in-call before the speakerphone state is
                    // flipped.
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    if (!audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(true);
                    } else {
                        audioManager.setSpeakerphoneOn(false);
                    }
                } else if (action_id == 4) {
                    Intent iPrem = new Intent(appContext, BillingActivity.class);

                    // NEW_TASK is required because the activity is started from a service context,
                    // not from an activity.
                    iPrem.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(iPrem);
                }
            }
        });

        // to handle dismiss
        optionsMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // The popup is anchored to the widget's root layout, which exists only when the overlay
        // was built.
        optionsMenu.showAt(rootLayout);
        optionsMenu.setAnimStyle(3);
    }


    /**
     * Builds the ongoing notification, stores the builder for updateNotificationText, and enters
     * the foreground. Tapping the notification opens SplashActivity; its Stop action sends
     * ACTION_PLAY back to this service, and onStartCommand treats that as a stop.
     */
    private void startForegroundNotification() {
        String NOTIFICATION_CHANNEL_ID = "my_service";


        // The PendingIntent to launch our activity if the user selects
        // this notification
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        // Recent Android versions require an explicit mutability flag on PendingIntents;
        // FLAG_UPDATE_CURRENT refreshes any existing intent with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        notificationBuilder = new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_animated_icon)
                .setTimeoutAfter(System.currentTimeMillis())
                .setSubText(null)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(Color.parseColor("#5878f2"))
                .setContentTitle("Recorder Enable")
                .setContentText("Recording In Progress");

        // The chronometer shows elapsed time counting from the setWhen value; the next line
        // replaces the setShowWhen(true) from the chain.
        notificationBuilder.setUsesChronometer(true);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setContentIntent(contentIntent);

        Intent stopIntent = new Intent(this, ForgroundCallRecordingService.class);
        // This action string is the one onStartCommand treats as a stop request from the
        // notification.
        stopIntent.setAction("ACTION_PLAY");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Action action = new NotificationCompat.Action(android.R.drawable.ic_media_play, "Stop", pendingIntent);
        notificationBuilder.addAction(action);
        // Notification channels exist only from Android O; the returned id has to match the
        // channel that was registered.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel();
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }


        Notification notification = notificationBuilder.build();

        // Id 1 is shared with updateNotificationText, so later updates replace this notification
        // rather than adding a new one.
        startForeground(1, notification);
    }

    /**
     * stopForeground(true) also removes the notification; stopSelf then ends the service, which
     * runs onDestroy.
     */
    private void stopRecordingService() {
        Log.e("Call ForegroundService", "Foreground service is stopped.");
        stopForeground(true);
        stopSelf();
    }

    /**
     * The channel is constructed with IMPORTANCE_NONE and raised to HIGH before registration, with
     * sound and vibration turned off; the returned string is the same id the channel was created
     * with.
     */
    private String createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel("my_service", "My Foreground Service", NotificationManager.IMPORTANCE_NONE);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null);
        channel.enableVibration(false);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(channel);
        }
        return "my_service";
    }


    public void setCallback(CallStateCallback callback) {
        // An instance method, but it writes the static field, so the value is seen by every
        // instance of the service.
        this.callback = callback;
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The floating view and the window manager only exist when the overlay is enabled
        if (floatingView == null) {
            return;
        }
        // Screen size is re-read after rotation, because snapToSide and the clamping below depend
        // on it.
        updateScreenSize();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();

        // In landscape, y is clamped so the widget's bottom plus the margin stays on screen: on a
        // 1080 px tall screen, y = 900 with a 600 px widget and a 66 px margin gives 1566 > 1080,
        // so y becomes 414.
        if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {
            if (params.y + (floatingView.getHeight() + getRemoveMarginPx()) > screenSize.y) {
                params.y = screenSize.y - (floatingView.getHeight() + getRemoveMarginPx());
                windowManager.updateViewLayout(floatingView, params);
            }

            if (params.x != 0 && params.x < screenSize.x) {
                // Passing screenSize.x is always past the midpoint, so this always snaps to the
                // right edge.
                snapToSide(screenSize.x);
            }
        } else if (newConfig.orientation == newConfig.ORIENTATION_PORTRAIT) {
            // In portrait, the widget is moved only if its x lies past the right edge of the new,
            // narrower width.
            if (params.x > screenSize.x) {
                snapToSide(screenSize.x);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Location updates are requested only when at least one of the fine and coarse permissions
        // is granted; otherwise the method returns and no updates ever arrive.
        if (apiClient.isConnected()) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("error", "== Error On onConnected() Permission not granted");
                //Permission not granted by user so cancel the further execution.
                return;
            }

            // Fixes arrive in onLocationChanged about every 10 s, and no faster than every 5 s, as
            // set on locationRequest in the start action.
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(apiClient, locationRequest, this);


        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself serves as the context for stopService, starting activities and
        // building the recorders.
        appContext = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /**
             * Check if the application has draw over other apps permission or not?
             * This permission is by default available for API<23. But for API > 23
             * you have to ask for the permission in runtime.
             */
            Settings.canDrawOverlays(ForgroundCallRecordingService.this);
        }
        // All overlay set-up below runs only when the flag is true.
        if (overlayEnabled) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            LayoutInflater inflater = LayoutInflater.from(ForgroundCallRecordingService.this);
            floatingView = inflater.inflate(R.layout.layout_floating_widget, null);

            final WindowManager.LayoutParams params;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // The widget window is 175x240 dp converted to pixels, rounded to the nearest
                // pixel by adding 0.5 before truncating: at density 2 this is 350x480.
                params = new WindowManager.LayoutParams(
                        (int) (175 * appContext.getResources().getDisplayMetrics().density + 0.5f),
                        (int) (240 * appContext.getResources().getDisplayMetrics().density + 0.5f),
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(
                        (int) (175 * appContext.getResources().getDisplayMetrics().density + 0.5f),
                        (int) (240 * appContext.getResources().getDisplayMetrics().density + 0.5f),
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            }

            // Top-left gravity makes params.x and params.y absolute offsets from the top-left
            // corner, which the snapping and clamping code depend on.
            params.gravity = Gravity.START | Gravity.TOP;

            gifView = (GifImageView) floatingView
                    .findViewById(R.id.iv_gif);

            rootLayout = (LinearLayout) floatingView
                    .findViewById(R.id.root_container);

            // The widget starts at the left edge, 100 px from the top.
            params.x = 0;
            params.y = 100;

            windowManager.addView(floatingView, params);

            // These steps need windowManager and floatingView from above: the screen size for
            // later clamping, the remove window, then the touch handling.
            updateScreenSize();
            addRemoveView(inflater);
            attachTouchListener();

            recordingListener = new OverlayCloseListener() {
                @Override
                public void onClose() {
                    if (animationDrawable != null && animationDrawable.isRunning()) {
                        animationDrawable.stop();
                    }
                    if (floatingView != null) windowManager.removeView(floatingView);
                    if (removeView != null) windowManager.removeView(removeView);

                    Log.e("AudioRecorder", "onClickRecortTrim=====>>>>");
                }
            };


        }
    }

    /**
     * Stops whichever of the two recorders was created, and the location updates.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (legacyRecorder != null) {
            legacyRecorder.stopRecording(true);
        }
        if (recorder != null) {
            recorder.stop();
        }
        // Updates are removed and the client disconnected only if it was built and is still
        // connected.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }

    }


    @Override
    public void onLocationChanged(Location location) {

        // Coordinates are stored as decimal strings built by string concatenation.
        if (location != null) {
            settings.setLocation((location.getLatitude()) + "", (location.getLongitude()) + "");
        }
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A null intent, or one without an action, stops the service. Because START_STICKY is
        // returned, a restart by the system delivers a null intent and lands here.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "ACTION_START_FOREGROUND_SERVICE":
                    // settings is assigned before connect() so it is set before any location fix
                    // can reach onLocationChanged.
                    settings = AppPreferences.getInstance(this);
                    apiClient = new GoogleApiClient.Builder(this)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();
                    locationRequest.setInterval(10000);
                    locationRequest.setFastestInterval(5000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    apiClient.connect();


                    // The phone number and recording type come from extras; the file path is
                    // derived from the phone number by StorageUtils.
                    final String phoneNo = intent.getStringExtra("phoneNo");
                    final String recordingType = intent.getStringExtra("recordingType");


                    // Any exception while creating or starting a recorder is logged and swallowed;
                    // isRecording is set only after a successful start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {

                            recorder = new AudioRecorder(StorageUtils.getRecordingPath(phoneNo, appContext), appContext, phoneNo, recordingType, callback, recordingListener);
                            recorder.start();
                            isRecording = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("device noaght", "===>>>");

                    } else {
                        try {

                            legacyRecorder = new AudioCaptureTask(StorageUtils.getRecordingPath(phoneNo, appContext), appContext, phoneNo, recordingType, callback, recordingListener);

                            legacyRecorder.startRecording(true);
                            isRecording = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("device noaght not", "===>>>" + StorageUtils.getRecordingPath(phoneNo, appContext));
                    }

                    com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().width(75).textColor(getResources().getColor(R.color.colorPrimary)).height(75)
                            .endConfig().buildRound(String.valueOf(phoneNo.charAt(0)), Color.WHITE);

                    // Any exception here, for example when gifView was never created because the
                    // overlay is off, is ignored so the notification below is still posted.
                    try {
                        animationDrawable = (AnimationDrawable) gifView.getBackground();
                        animationDrawable.setEnterFadeDuration(6000);
                        animationDrawable.setExitFadeDuration(2000);
                        if (animationDrawable != null && !animationDrawable.isRunning())
                            animationDrawable.start();
                    } catch (Exception ignored) {


                    }
                    // Entering the foreground with id 1 also creates notificationBuilder, which
                    // the options menu later updates.
                    startForegroundNotification();
                    break;
                case "ACTION_STOP_FOREGROUND_SERVICE":

                    // The stop runs on a new thread; stopRecordingService removes the notification
                    // and calls stopSelf.
                    new Thread() {
                        @Override
                        @SuppressLint("NewApi")
                        public void run() {
                            stopRecordingService();
                        }
                    }.start();


                    break;
                // Handled the same way as the explicit stop action.
                case "ACTION_PLAY":
                    // Sent by the "Stop" action of the notification
                    new Thread() {
                        @Override
                        @SuppressLint("NewApi")
                        public void run() {
                            stopRecordingService();
                        }
                    }.start();

                    break;
            }
        } else {
            stopSelf();
        }
        super.onStartCommand(intent, flags, startId);

        // START_STICKY lets the system restart the service after it is killed, and that restart
        // reaches the null-intent branch above.
        return START_STICKY;

    }

    /**
     * Static nested listener that reaches the service's fields through the stored reference, so
     * its drag state persists across the events of one gesture.
     */
    static class OverlayTouchListener implements View.OnTouchListener {
        final ForgroundCallRecordingService service;
        long downTime;
        long upTime;
        boolean longPressed;
        boolean inRemoveZone;
        int removeIconWidth;
        int removeIconHeight;
        /**
         * Created in the constructor, so it posts to the looper of the thread that attached the
         * listener.
         */
        Handler handler;
        Runnable longPressRunnable;

        OverlayTouchListener( final ForgroundCallRecordingService service ) {
            this.service = service;
            this.downTime = 0;
            this.upTime = 0;
            this.longPressed = false;
            this.inRemoveZone = false;
            this.removeIconWidth = 0;
            this.removeIconHeight = 0;
            this.handler = new Handler();
            this.longPressRunnable = new LongPressRunnable( this );
        }

        /**
         * On each event the window parameters are read fresh from floatingView, and rawX and rawY
         * are screen coordinates, so the offsets stay valid while the window itself moves.
         */
        @Override
        public boolean onTouch( final View view, final MotionEvent motionEvent ) {
            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)this.service.floatingView.getLayoutParams();
            final int rawX = (int)motionEvent.getRawX();
            final int rawY = (int)motionEvent.getRawY();
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The long press fires 600 ms after the finger goes down unless ACTION_UP
                    // removes the runnable first.
                    this.downTime = System.currentTimeMillis();
                    this.handler.postDelayed( this.longPressRunnable, 600L );
                    // The icon's normal size is cached here so it can be restored after the remove
                    // zone enlarges it.
                    this.removeIconWidth = this.service.removeIcon.getLayoutParams().width;
                    this.removeIconHeight = this.service.removeIcon.getLayoutParams().height;
                    this.service.touchDownX = rawX;
                    this.service.touchDownY = rawY;
                    this.service.startX = layoutParams.x;
                    this.service.startY = layoutParams.y;
                    return true;
                }
                // Every release resets the long-press state, hides the target and restores the
                // icon size before deciding what the gesture was.
                case MotionEvent.ACTION_UP: {
                    this.longPressed = false;
                    this.service.removeView.setVisibility( View.GONE );
                    this.service.removeIcon.getLayoutParams().height = this.removeIconHeight;
                    this.service.removeIcon.getLayoutParams().width = this.removeIconWidth;
                    this.handler.removeCallbacks( this.longPressRunnable );
                    // Releasing inside the remove zone stops the service instead of moving or
                    // snapping the widget.
                    if ( this.inRemoveZone ) {
                        this.service.stopSelf();
                        this.inRemoveZone = false;
                        break;
                    }
                    final int deltaX = rawX - this.service.touchDownX;
                    final int deltaY = rawY - this.service.touchDownY;
                    // A tap means less than 5 px of movement on both axes and under 300 ms: 3 px
                    // and 200 ms opens the menu, while 3 px and 400 ms does nothing.
                    if ( Math.abs( deltaX ) < 5 && Math.abs( deltaY ) < 5 ) {
                        this.upTime = System.currentTimeMillis();
                        if ( this.upTime - this.downTime < 300L ) {
                            this.service.showOptionsMenu();
                        }
                    }
                    // The final y is clamped to stay between the top and the bottom margin: on a
                    // 1920 px screen with a 480 px widget and a 66 px margin, newY = 1500 becomes
                    // 1374.
                    final int newY = this.service.startY + deltaY;
                    final int removeMarginPx = this.service.getRemoveMarginPx();
                    int y;
                    if ( newY < 0 ) {
                        y = 0;
                    } else if ( newY + removeMarginPx + this.service.floatingView.getHeight() > this.service.screenSize.y ) {
                        y = this.service.screenSize.y - ( removeMarginPx + this.service.floatingView.getHeight() );
                    } else {
                        y = newY;
                    }
                    layoutParams.y = y;
                    this.inRemoveZone = false;
                    // The side is chosen from the finger's raw x, and the slide animation applies
                    // the clamped y along with x.
                    this.service.snapToSide( rawX );
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    final int deltaX = rawX - this.service.touchDownX;
                    final int deltaY = rawY - this.service.touchDownY;
                    final int newX = this.service.startX + deltaX;
                    final int newY = this.service.startY + deltaY;
                    // The remove zone is checked only after a long press. It spans 1.5 icon widths
                    // on each side of the horizontal centre and the bottom 1.5 icon heights: with
                    // 1080x1920 and a 100 px icon, x must be 390 to 690 and y at least 1770.
                    if ( this.longPressed ) {
                        if ( rawX >= this.service.screenSize.x / 2 - (int)( this.removeIconWidth * 1.5 ) && rawX <= this.service.screenSize.x / 2 + (int)( this.removeIconWidth * 1.5 ) && rawY >= this.service.screenSize.y - (int)( this.removeIconHeight * 1.5 ) ) {
                            this.inRemoveZone = true;
                            // These give the position of the enlarged icon: with the numbers above
                            // and a 66 px margin, targetX = 465 and targetY = 1920 - 216 = 1704.
                            final int targetX = (int)( ( this.service.screenSize.x - this.removeIconWidth * 1.5 ) / 2.0 );
                            final int targetY = (int)( this.service.screenSize.y - ( this.removeIconHeight * 1.5 + this.service.getRemoveMarginPx() ) );
                            // The icon is enlarged and its window repositioned only once per entry
                            // into the zone, while its height still equals the cached value.
                            if ( this.service.removeIcon.getLayoutParams().height == this.removeIconHeight ) {
                                this.service.removeIcon.getLayoutParams().height = (int)( this.removeIconHeight * 1.5 );
                                this.service.removeIcon.getLayoutParams().width = (int)( this.removeIconWidth * 1.5 );
                                final WindowManager.LayoutParams removeLayoutParams = (WindowManager.LayoutParams)this.service.removeView.getLayoutParams();
                                removeLayoutParams.x = targetX;
                                removeLayoutParams.y = targetY;
                                this.service.windowManager.updateViewLayout( this.service.removeView, removeLayoutParams );
                            }
                            // The widget is centred over the remove view using half the difference
                            // of their sizes.
                            layoutParams.x = targetX + Math.abs( this.service.removeView.getWidth() - this.service.floatingView.getWidth() ) / 2;
                            layoutParams.y = targetY + Math.abs( this.service.removeView.getHeight() - this.service.floatingView.getHeight() ) / 2;
                            this.service.windowManager.updateViewLayout( this.service.floatingView, layoutParams );
                            // Breaking here skips the normal follow-the-finger update and returns
                            // false from the end of the method.
                            break;
                        } else {
                            // Leaving the zone restores the icon's cached size and lets the widget
                            // follow the finger again.
                            this.inRemoveZone = false;
                            this.service.removeIcon.getLayoutParams().height = this.removeIconHeight;
                            this.service.removeIcon.getLayoutParams().width = this.removeIconWidth;
                        }
                    }
                    // The widget follows the finger: start position plus pointer delta, without
                    // clamping until release.
                    layoutParams.x = newX;
                    layoutParams.y = newY;
                    this.service.windowManager.updateViewLayout( this.service.floatingView, layoutParams );
                    return true;
                }
                default: {
                    return false;
                }
            }
            // Reached only through the break statements of the remove-zone cases.
            return false;
        }

        // Shows the remove target once the floating view has been held long enough
        static class LongPressRunnable implements Runnable {
            final OverlayTouchListener touchListener;

            LongPressRunnable( final OverlayTouchListener touchListener ) {
                this.touchListener = touchListener;
            }

            @Override
            public void run() {
                // Set here and cleared on ACTION_UP; while it is true, ACTION_MOVE tests for the
                // remove zone.
                this.touchListener.longPressed = true;
                this.touchListener.service.removeView.setVisibility(View.VISIBLE);
                this.touchListener.service.updateRemoveViewPosition();
            }
        }
    }

}
