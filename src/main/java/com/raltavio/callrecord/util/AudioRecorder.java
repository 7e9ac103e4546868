/*
 * Wraps MediaRecorder for one call and keeps its own count of the milliseconds actually recorded.
 * start configures and starts the recorder and creates the row. pause and resume add each stretch
 * to a running total. stop adds the final stretch, releases the recorder and hands the length to
 * finishRecord. The static helpers are shared with AudioCaptureTask, so both recorders read
 * settings and write records the same way.
 */
package com.raltavio.callrecord.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.listener.CallStateCallback;
import com.raltavio.callrecord.listener.OverlayCloseListener;
import com.raltavio.callrecord.service.UploadFileService;

import java.io.IOException;

/**
 * Records one call with MediaRecorder, which can pause and resume from API 24. The general
 * settings choose the audio source and the format: "amr" records AMR-NB, any other format AAC in
 * an ADTS stream. "calltime" is the longest part of a call that is recorded: the recording stops
 * there. "recordtime" is the cut time: of a longer recording only its last part of that length is
 * kept. The record's row is created when recording starts and finished when it stops.
 */
public class AudioRecorder {
    private final String path;
    private final Context context;
    private final String phoneNo;
    private final String recordingType;
    private final CallStateCallback callback;
    private final OverlayCloseListener overlayListener;
    private MediaRecorder mediaRecorder;
    private String recordId;
    /**
     * The limit from "calltime" in milliseconds. 0 means there is none, and stop caps the counted
     * length by it.
     */
    private long maxLengthMs;
    /** Time recorded before the last pause, and when the running stretch started. */
    private long recordedMs;
    private long resumedAt;
    private boolean paused;

    public AudioRecorder(String path, Context context, String phoneNo, String recordingType,
                         CallStateCallback callback, OverlayCloseListener overlayListener) {
        this.path = path;
        this.context = context;
        this.phoneNo = phoneNo;
        this.recordingType = recordingType;
        this.callback = callback;
        this.overlayListener = overlayListener;
    }

    public void start() throws IOException {
        AppPreferences settings = AppPreferences.getInstance(context);
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(getAudioSource(settings.getAudioSource()));
        // Only "amr" selects AMR; any other setting, including "mp3" or "wav", records AAC in
        // ADTS.
        if ("amr".equalsIgnoreCase(settings.getFileFormat())) {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } else {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mediaRecorder.setOutputFile(path);
        // A time of 0 (NONE) sets no limit.
        maxLengthMs = toMillis(settings.getCallTime());
        mediaRecorder.setMaxDuration((int) maxLengthMs);
        // MediaRecorder requires the setters in this order (source, format, encoder, file) and
        // prepare before start. Reordering them throws IllegalStateException.
        mediaRecorder.prepare();
        mediaRecorder.start();
        resumedAt = SystemClock.elapsedRealtime();
        // The row is added only after start succeeds. An exception above therefore leaves recordId
        // null, and stop finishes nothing.
        recordId = createRecord(context, path, phoneNo);
    }

    public void pause() {
        mediaRecorder.pause();
        // Adds the wall time of the stretch since start or resume. For example, start at 0 s,
        // pause at 60 s, resume at 90 s and stop at 150 s count 120000 ms.
        recordedMs += SystemClock.elapsedRealtime() - resumedAt;
        paused = true;
    }

    public void resume() {
        mediaRecorder.resume();
        resumedAt = SystemClock.elapsedRealtime();
        paused = false;
    }

    public void stop() {
        // When paused, the last stretch was already counted by pause.
        if (!paused) {
            recordedMs += SystemClock.elapsedRealtime() - resumedAt;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when no audio was captured yet, as when a call ends at once.
            Log.e("AudioRecorder", "stop failed: " + e.getMessage());
        }
        // release runs even after a failed stop, so the recorder's resources are freed.
        mediaRecorder.release();
        // A recording that never started has no row to finish.
        if (recordId == null) {
            return;
        }
        // setMaxDuration stops the recorder on its own, but the clock runs on. A 7-minute call
        // with a 5-minute limit counts 420000 ms and is capped to 300000.
        long length = maxLengthMs > 0 ? Math.min(recordedMs, maxLengthMs) : recordedMs;
        finishRecord(context, recordId, path, recordingType, length, callback, overlayListener);
    }

    /**
     * The MediaRecorder.AudioSource constant for a name of the audiosrc array; DEFAULT for any
     * other.
     */
    static int getAudioSource(String name) {
        switch (name) {
            case "MIC":
                return MediaRecorder.AudioSource.MIC;
            case "VOICE_CALL":
                return MediaRecorder.AudioSource.VOICE_CALL;
            case "VOICE_COMMUNICATION":
                return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            case "VOICE_RECOGNITION":
                return MediaRecorder.AudioSource.VOICE_RECOGNITION;
            case "VOICE_UPLINK":
                return MediaRecorder.AudioSource.VOICE_UPLINK;
            case "VOICE_DOWNLINK":
                return MediaRecorder.AudioSource.VOICE_DOWNLINK;
            default:
                return MediaRecorder.AudioSource.DEFAULT;
        }
    }

    /**
     * A stored time of the recodtime array ("5 min") in milliseconds; "0" (NONE) gives 0.
     */
    static long toMillis(String time) {
        // All non-digits are stripped: "5 min" leaves "5", giving 300000. A string with no digits
        // gives 0.
        String minutes = time.replaceAll("[^0-9]", "");
        return minutes.isEmpty() ? 0 : Long.parseLong(minutes) * 60000L;
    }

    /**
     * Adds the record's row, private when the number is a private contact, and returns its id.
     */
    static String createRecord(Context context, String path, String phoneNo) {
        CallRecordDatabase database = new CallRecordDatabase(context);
        // isPrivateContact is checked once, when the row is created, and stored as 1 or 0.
        return database.insertRecord(context, path, phoneNo, database.isPrivateContact(phoneNo) ? 1 : 0);
    }

    /**
     * Ends a record: cuts a recording longer than the cut time to its last part, fills in the
     * row with its type, size, duration and the last known location, uploads the file when a
     * cloud account is linked, and then tells the receiver and the overlay.
     */
    static void finishRecord(Context context, String recordId, String path, String recordingType, long lengthMs,
                             CallStateCallback callback, OverlayCloseListener overlayListener) {
        AppPreferences settings = AppPreferences.getInstance(context);
        long cutMs = toMillis(settings.getRecordTime());
        if (cutMs > 0 && lengthMs > cutMs) {
            // Keeps the last cutMs of the recording. With a 300000 ms recording and a 2-minute cut
            // time, the range is 180.0 s to 300.0 s. The cut runs before the row is finished.
            AppUtils.cutAudioFile(context, path, (lengthMs - cutMs) / 1000.0, lengthMs / 1000.0);
        }
        new CallRecordDatabase(context).finishRecord(recordId, recordingType, path,
                settings.getLatitude(), settings.getLongitude());
        // Upload starts only when both an account name and a last sync time are stored.
        if (!AppUtils.isNullOrEmpty(settings.getAccountName()) && !AppUtils.isNullOrEmpty(settings.getLastSync())) {
            Intent intent = new Intent(context, UploadFileService.class);
            intent.setAction("ACTION_START_FOREGROUND_SERVICE");
            intent.putExtra("path", path);
            intent.putExtra("id", recordId);
            // From Android O a service started from the background must run as a foreground
            // service, so startForegroundService is used there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
            } else {
                context.startForegroundService(intent);
            }
        }
        // callback is called without a null check, so every caller must pass one; the overlay
        // listener may be null.
        callback.onRecordingResult(TelephonyManager.CALL_STATE_IDLE, true);
        if (overlayListener != null) {
            overlayListener.onClose();
        }
    }
}
