package com.raltavio.callrecord.service;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Handles drag, tap and long press on the overlay. A lift within 5 px of the touch-down point and
 * under 300 ms after it counts as a tap and opens the options menu.
 */
class ForgroundCallRecordingService$4 implements View.OnTouchListener {
    final ForgroundCallRecordingService service;
    long downTime;
    long upTime;
    boolean longPressed;
    boolean inRemoveZone;
    int removeIconWidth;
    int removeIconHeight;
    Handler handler;
    Runnable longPressRunnable;

    ForgroundCallRecordingService$4( final ForgroundCallRecordingService service ) {
        this.service = service;
        this.downTime = 0;
        this.upTime = 0;
        this.longPressed = false;
        this.inRemoveZone = false;
        this.removeIconWidth = 0;
        this.removeIconHeight = 0;
        this.handler = new Handler();
        this.longPressRunnable = new ForgroundCallRecordingService$4$1( this );
    }

    @Override
    public boolean onTouch( final View view, final MotionEvent motionEvent ) {
        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)this.service.floatingView.getLayoutParams();
        final int n = (int)motionEvent.getRawX();
        final int n2 = (int)motionEvent.getRawY();
        switch (motionEvent.getAction()) {
            // ACTION_DOWN saves the icon's original size so the enlargement in the remove zone can
            // be undone on lift.
            case 0: {
                this.downTime = System.currentTimeMillis();
                this.handler.postDelayed( this.longPressRunnable, 600L );
                this.removeIconWidth = this.service.removeIcon.getLayoutParams().width;
                this.removeIconHeight = this.service.removeIcon.getLayoutParams().height;
                this.service.touchDownX = n;
                this.service.touchDownY = n2;
                this.service.startX = layoutParams.x;
                this.service.startY = layoutParams.y;
                return true;
            }
            // ACTION_UP: releasing inside the remove zone stops the service instead of snapping
            // the view.
            case 1: {
                this.longPressed = false;
                this.service.removeView.setVisibility( 8 );
                this.service.removeIcon.getLayoutParams().height = this.removeIconHeight;
                this.service.removeIcon.getLayoutParams().width = this.removeIconWidth;
                this.handler.removeCallbacks( this.longPressRunnable );
                if ( this.inRemoveZone ) {
                    this.service.stopSelf();
                    this.inRemoveZone = false;
                    break;
                }
                final int n3 = n - this.service.touchDownX;
                final int n4 = n2 - this.service.touchDownY;
                if ( Math.abs( n3 ) < 5 && Math.abs( n4 ) < 5 ) {
                    this.upTime = System.currentTimeMillis();
                    if ( this.upTime - this.downTime < 300L ) {
                        this.service.showOptionsMenu();
                    }
                }
                // Clamps y so the view's bottom stays the margin above the screen bottom. Example:
                // screen 1920, view 720, margin 69 gives a maximum y of 1131. The new y takes
                // effect through snapToSide's layout updates.
                final int n5 = this.service.startY + n4;
                final int removeMarginPx = this.service.getRemoveMarginPx();
                int y;
                if ( n5 < 0 ) {
                    y = 0;
                } else if ( n5 + removeMarginPx + this.service.floatingView.getHeight() > this.service.screenSize.y ) {
                    y = this.service.screenSize.y - ( removeMarginPx + this.service.floatingView.getHeight() );
                } else {
                    y = n5;
                }
                layoutParams.y = y;
                this.inRemoveZone = false;
                this.service.snapToSide( n );
                return true;
            }
            // ACTION_MOVE moves the view by the finger's offset from the touch-down point.
            case 2: {
                final int n6 = n - this.service.touchDownX;
                final int n7 = n2 - this.service.touchDownY;
                final int n8 = this.service.startX + n6;
                final int n9 = this.service.startY + n7;
                if ( this.longPressed ) {
                    // The zone spans 1.5 icon widths on each side of the horizontal centre and 1.5
                    // icon heights up from the bottom. Example: icon 100 px on a 1080x1920 screen
                    // gives x from 390 to 690 and y from 1770.
                    if ( n >= this.service.screenSize.x / 2 - (int)( this.removeIconWidth * 1.5 ) && n <= this.service.screenSize.x / 2 + (int)( this.removeIconWidth * 1.5 ) && n2 >= this.service.screenSize.y - (int)( this.removeIconHeight * 1.5 ) ) {
                        this.inRemoveZone = true;
                        final int n10 = (int)( ( this.service.screenSize.x - this.removeIconWidth * 1.5 ) / 2.0 );
                        final int n11 = (int)( this.service.screenSize.y - ( this.removeIconHeight * 1.5 + this.service.getRemoveMarginPx() ) );
                        // Enlarges the icon only on entering the zone, checked against the saved
                        // height.
                        if ( this.service.removeIcon.getLayoutParams().height == this.removeIconHeight ) {
                            this.service.removeIcon.getLayoutParams().height = (int)( this.removeIconHeight * 1.5 );
                            this.service.removeIcon.getLayoutParams().width = (int)( this.removeIconWidth * 1.5 );
                            final WindowManager.LayoutParams layoutParams2 = (WindowManager.LayoutParams)this.service.removeView.getLayoutParams();
                            layoutParams2.x = n10;
                            layoutParams2.y = n11;
                            this.service.windowManager.updateViewLayout( this.service.removeView, layoutParams2 );
                        }
                        // Centres the floating view over the target.
                        layoutParams.x = n10 + Math.abs( this.service.removeView.getWidth() - this.service.floatingView.getWidth() ) / 2;
                        layoutParams.y = n11 + Math.abs( this.service.removeView.getHeight() - this.service.floatingView.getHeight() ) / 2;
                        this.service.windowManager.updateViewLayout( this.service.floatingView, layoutParams );
                        break;
                    } else {
                        this.inRemoveZone = false;
                        this.service.removeIcon.getLayoutParams().height = this.removeIconHeight;
                        this.service.removeIcon.getLayoutParams().width = this.removeIconWidth;
                    }
                }
                layoutParams.x = n8;
                layoutParams.y = n9;
                this.service.windowManager.updateViewLayout( this.service.floatingView, layoutParams );
                return true;
            }
            default: {
                return false;
            }
        }
        return false;
    }
}
