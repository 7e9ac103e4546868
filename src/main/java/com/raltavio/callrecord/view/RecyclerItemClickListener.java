/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks carrying the child view
 * and its adapter position. onInterceptTouchEvent feeds events to a GestureDetector only when a
 * child lies under the touch and a listener exists. A tap fires onItemClick on the lift, because
 * onSingleTapUp returns true. Long presses come from the detector's onLongPress, and no event is
 * ever consumed.
 */
package com.raltavio.callrecord.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private final GestureCallback listener;
    private final GestureDetector gestureDetector;

    public interface GestureCallback {
        void onItemClick(View childView, int position);
        void onItemLongPress(View childView, int position);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final GestureCallback listener) {
        this.listener = listener;
        gestureDetector =
                new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (childView != null && listener != null) {
                            // The adapter position can be RecyclerView.NO_POSITION for a child
                            // that is no longer bound.
                            listener.onItemLongPress(childView, recyclerView.getChildAdapterPosition(childView));
                        }
                    }
                });
    }

    @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        View childView = view.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        //Se o gesto for um toque rápido, gera o evento de click
        if (childView != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
            listener.onItemClick(childView, view.getChildAdapterPosition(childView));
        }

        // Returning false lets the RecyclerView and its children handle every event normally.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
