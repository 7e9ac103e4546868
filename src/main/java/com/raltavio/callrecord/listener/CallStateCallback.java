/*
 * Lets the recorder report a finished recording back to the component that started it.
 */
package com.raltavio.callrecord.listener;

/**
 * Told by the recorder when a recording has ended and its record is saved. PhoneCallReciever
 * shows the call-end card when state is TelephonyManager.CALL_STATE_IDLE.
 */
public interface CallStateCallback {
    void onRecordingResult(int state, boolean recording);
}
