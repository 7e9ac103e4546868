package com.raltavio.callrecord.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raltavio.callrecord.TestHost;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.fragment.AllCallsFragment;
import com.raltavio.callrecord.fragment.CallListFragment;
import com.raltavio.callrecord.fragment.IncomingCallsFragment;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.storage.StorageUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Recorded calls for the screens' tests, stored as the recorder stores them. */
class Calls {
    final Context context = RuntimeEnvironment.getApplication();
    final CallRecordDatabase db = new CallRecordDatabase(context);

    /** A fresh app: preferences and the screens' static state as at a process start. */
    Calls() throws Exception {
        TestHost.resetPreferences();
        MainActivity.isFirstLaunch = true;
        MainActivity.wasStopped = false;
        MainActivity.privateModeOn = false;
        AllCallsFragment.actionMode = IncomingCallsFragment.actionMode = CallListFragment.actionMode = null;
        // A device creates the manifest's providers before the app starts; Robolectric does not.
        // Every recording, or its decrypted copy, plays for 65 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, context.getPackageName() + ".com.squareup.picasso");
    }

    /** A validated network, as AppUtils.isNetworkAvailable asks for. */
    void online() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A 65-second call of the given type (1 incoming, 2 outgoing); isPrivate 1 for a private one. */
    String record(String number, String type, int isPrivate) throws Exception {
        String path = StorageUtils.getRecordingPath(number, context);
        String id = db.insertRecord(context, path, number, isPrivate);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[1500]);
        }
        db.finishRecord(id, type, path, "12.5", "77.1");
        return id;
    }

    CallRecord find(String id) {
        for (CallRecord r : db.getAllRecords())
            if (String.valueOf(r.getId()).equals(id)) return r;
        return null;
    }

    /** Moves the record's start back by the given days, as for a call made then. */
    void daysAgo(String id, int days) {
        db.getWritableDatabase().execSQL("update record_master set start_time = start_time - ? where id = ?",
                new Object[]{days * 86400000L, id});
    }

    /** A finger on the view at its centre, held for the given milliseconds. */
    static void press(View view, int millis) {
        View parent = (View) view.getParent();
        float x = view.getX() + view.getWidth() / 2f, y = view.getY() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The first view of the given class under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
