/*
 * Shows a popup menu of action rows built on PopupHelper's window, context and content view. The
 * constructor inflates a root layout holding a track container and two arrows, and loads a show
 * animation with an overshooting interpolator. addActionItem appends one clickable row per
 * ListItem, and showAt centres the popup horizontally on screen and places it above the anchor, or
 * below when there is no room above. showAt also picks an arrow and an animation style from the
 * position mode, then shows the popup. A row click reports to the item listener and dismisses
 * unless the item is selected. onDismiss reports to the dismiss listener only when no row click
 * caused the dismissal.
 */
package com.raltavio.callrecord.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.ListItem;
import com.raltavio.callrecord.util.PopupHelper;

import java.util.ArrayList;
import java.util.List;

public class OptionsPopup extends PopupHelper implements PopupWindow.OnDismissListener {

    /**
     * Kept in step with the rows in the track, so a row's captured index is also its index here.
     */
    private List<ListItem> actionItems = new ArrayList<ListItem>();
    private int         position;
    private int         itemCount;
    private boolean          animateEnabled;
    /**
     * Set by a row click that dismisses the popup; onDismiss uses it to skip the dismiss listener,
     * and showAt clears it.
     */
    private boolean          actionSelected;
    private LayoutInflater inflater;
    private Animation showAnimation;
    private ViewGroup trackContainer;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private ActionItemListener itemListener;
    private DismissListener dismissListener;

    public OptionsPopup(Context context) {
        super(context);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.rail);
        showAnimation.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                // The curve starts near zero, overshoots and settles near one. Input 0 gives 1.2 -
                // 1.21 = -0.01, input 0.5 gives about 1.094, the peak of 1.2 comes near input
                // 0.71, and input 1 gives 0.9975.
                float x = 1.55f * input - 1.1f;
                return 1.2f - (x * x);
            }
        });
        // Must run before addActionItem or showAt, which use the track and the arrows this sets.
        setRootLayout(R.layout.widget_quickaction);
        // floating: animation chosen by the anchor's horizontal position
        position = 4;
        animateEnabled = true;
        itemCount = 0;
    }

    /**
     * Shows the requested arrow and hides the other with INVISIBLE, so its space is kept. Any id
     * other than arrow_up selects arrow_down.
     */
    private void updateArrow(int whichArrow, int requestedX){
        final int arrowId = whichArrow == R.id.arrow_up ? R.id.arrow_up : R.id.arrow_down;
        final View showArrow = (arrowId == R.id.arrow_up) ? arrowUp : arrowDown;
        final View hideArrow = (arrowId == R.id.arrow_up) ? arrowDown : arrowUp;

        final int arrowWidth = arrowUp.getMeasuredWidth();
        Log.e("quick","requestedX===>>"+requestedX);
        Log.e("quick","arrowWidth===>>"+arrowWidth);

        showArrow.setVisibility(View.VISIBLE);

        final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

        // The left margin is a fixed 26dp converted to pixels and rounded. At density 2.0 this is
        // 52 + 0.5, truncated to 52.
        param.leftMargin = (int)((26 * context.getResources().getDisplayMetrics().density) + 0.5f);

        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Unknown position values set no style, so the window keeps its previous animation.
     */
    private void applyAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // In floating mode on a 1080px screen, quarters fall at 270 and 810. An anchor centred at
        // 540 with a 40px arrow gives 520, which selects the centre style; values up to 270 select
        // left, and values from 810 select right.
        int arrowPos = requestedX - arrowUp.getMeasuredWidth()/2;

        // 1 = left, 2 = right, 3 = center, 4 = floating
        switch (position) {
            case 1:
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            case 2:
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;
            case 4:
                if (arrowPos <= screenWidth/4) {
                    popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
                    popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }
                break;
            case 3:
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;
        }
    }

    public ListItem getItem(int index) {
        return actionItems.get(index);
    }

    /**
     * Inflates one row per item and appends it to the track. A non-null background colour is parsed
     * as a colour string for the row background; Color.parseColor throws IllegalArgumentException
     * on text it cannot parse. A coloured row switches text and icon to the red-background colour,
     * while a null background colour gives a white row.
     */
    public void addActionItem(ListItem action) {
        actionItems.add(action);
        String title = action.getLabel();
        Drawable icon = action.getIcon();
        String color = action.getBackgroundColor();
        View container = inflater.inflate(R.layout.action_item, null);
        ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
        TextView text = (TextView) container.findViewById(R.id.tv_title);
        LinearLayout ll_root = (LinearLayout) container.findViewById(R.id.ll_root);

        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }
        if(color!=null) {
            ll_root.setBackgroundColor(Color.parseColor(color));
            text.setTextColor(context.getResources().getColor(R.color.red_bg_txt_color));
            img.setColorFilter(context.getResources().getColor(R.color.red_bg_txt_color), PorterDuff.Mode.SRC_IN);
        }else{
            ll_root.setBackgroundColor(Color.parseColor("#ffffff"));
            text.setTextColor(context.getResources().getColor(R.color.white_bg_txt_color));
        }

        // pos equals this item's index in actionItems, because both the list and the counter grow
        // once per call.
        final int pos =  itemCount;
        final int actionId = action.getId();

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(OptionsPopup.this, pos, actionId);
                }

                // A selected item keeps the popup open. Otherwise the dismiss is posted so it runs
                // after the click handling finishes.
                if (!getItem(pos).isSelected()) {
                    actionSelected = true;
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            }
        });

        container.setFocusable(true);
        container.setClickable(true);
        // The +1 offset keeps the track's first child in front of every row. The track therefore
        // must already hold at least one child, or addView throws IndexOutOfBoundsException.
        trackContainer.addView(container, itemCount + 1);
        itemCount++;
    }

    public void setItemListener(ActionItemListener listener) {
        itemListener = listener;
    }

    /**
     * Replacing the layout does not reset actionItems or itemCount, so rows added earlier are not
     * carried into the new track.
     */
    public void setRootLayout(int layoutResId) {
        contentView = (ViewGroup) inflater.inflate(layoutResId, null);
        trackContainer     = (ViewGroup) contentView.findViewById(R.id.tracks);
        arrowDown  = (ImageView) contentView.findViewById(R.id.arrow_down);
        arrowUp    = (ImageView) contentView.findViewById(R.id.arrow_up);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);
    }
    @SuppressWarnings("deprecation")
    public void showAt(View anchorView) {
        show();
        int xPos, yPos;
        boolean onTop;
        int[] rect = new int[2];
        // Cleared on each show, so a dismiss without a row click reaches the dismiss listener.
        actionSelected = false;
        anchorView.getLocationOnScreen(rect);
        Rect anchorRect = new Rect(rect[0], rect[1], rect[0] + anchorView.getWidth(), rect[1] + anchorView.getHeight());

        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidth  = contentView.getMeasuredWidth();
        int rootHeight = contentView.getMeasuredHeight();

        int screenWidth = windowManager.getDefaultDisplay().getWidth();

            // Centred on screen rather than on the anchor: a 1080px screen and a 600px popup give
            // x = 240.
            xPos = (screenWidth - rootWidth) / 2;

        yPos         = anchorRect.top - rootHeight;
        onTop        = true;

        // Below the anchor when there is no room for the popup above it on screen.
        if (rootHeight > anchorRect.top) {
            // Example: an anchor top at 300 with a popup 400px high leaves too little room, so the
            // popup opens at the anchor's bottom edge.
            yPos  = anchorRect.bottom;
            onTop = false;
        }
        Log.e("quick","onTop===>>>"+onTop);

        // Above the anchor the down arrow is shown, pointing at it; below the anchor the up arrow
        // is shown.
        updateArrow(onTop ?  R.id.arrow_down : R.id.arrow_up, anchorRect.centerX());

        applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

        // With NO_GRAVITY, xPos and yPos are screen offsets from the top-left corner.
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);

        if (animateEnabled) {
            trackContainer.startAnimation(showAnimation);
        }
    }

    /**
     * Accepts 1 for left, 2 for right, 3 for centre or 4 for floating, and takes effect at the
     * next showAt.
     */
    public void setAnimStyle(int position) {
        this.position = position;
    }

    @Override
    public void onDismiss() {
        if (!actionSelected && dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public interface DismissListener {
        void onDismissed();
    }

    public interface ActionItemListener {
        void onItemClick(OptionsPopup source, int pos, int actionId);
    }
}
