/*
 * Single-method hook that the recorder calls once a recording's record is finished.
 */
package com.raltavio.callrecord.listener;

/**
 * Told by the recorder when a recording has ended, so the floating overlay can close.
 */
public interface OverlayCloseListener {
    void onClose();
}
