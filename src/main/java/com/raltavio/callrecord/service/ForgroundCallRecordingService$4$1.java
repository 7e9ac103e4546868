package com.raltavio.callrecord.service;

// Shows the remove target once the floating view has been held long enough
class ForgroundCallRecordingService$4$1 implements Runnable {
    final ForgroundCallRecordingService$4 this$1;

    ForgroundCallRecordingService$4$1( final ForgroundCallRecordingService$4 this$1 ) {
        this.this$1 = this$1;
    }

    /**
     * Runs 600 ms after touch-down unless the finger lifts first. It arms remove-zone dragging and
     * shows the target.
     */
    @Override
    public void run() {
        this.this$1.longPressed = true;
        this.this$1.service.removeView.setVisibility(0);
        this.this$1.service.updateRemoveViewPosition();
    }
}
