/*
 * Draws date section headers over a RecyclerView using one reused header view. getItemOffsets
 * reserves sectionMargin pixels above each item the SectionCallback marks as a section start.
 * onDrawOver inflates and measures the header once, then for each visible child sets its text from
 * the callback's dd-MM-yyyy string, shown as Today, Yesterday or a full date. It draws the header
 * when that text differs from the previous visible child's or the item starts a section.
 * RoundedBackgroundSpan paints the label as a rounded pill in the theme's colorPrimary with white
 * text.
 */
package com.raltavio.callrecord.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltavio.callrecord.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateSectionDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gives the dd-MM-yyyy header text for each adapter position and tells which positions start a
     * section.
     */
    private final SectionCallback callback;
    private final int sectionMargin;
    private final boolean stickyHeader;
    /**
     * Inflated on the first draw and reused for every header. It is never attached to the
     * RecyclerView, so it is measured, laid out and drawn by hand.
     */
    private View headerView;
    private TextView headerText;
    /**
     * colorPrimary resolved once in the constructor and used by RoundedBackgroundSpan as the pill
     * fill.
     */
    TypedValue themeColor;
    Context context;

    public DateSectionDecoration(Context context,int sectionMargin, boolean stickyHeader, SectionCallback callback) {
        this.context=context;
        this.sectionMargin = sectionMargin;
        this.stickyHeader = stickyHeader;
        this.callback = callback;
        themeColor = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, themeColor, true);
    }

    private View createHeaderView(RecyclerView parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_section_header, parent, false);
    }

    /**
     * Compares the dd MMMM yyyy text of the parsed date with today's and with the previous
     * calendar day's, so the time of day never affects the match. Today and Yesterday come back
     * with surrounding spaces; other dates come back as day, full English month name and year.
     */
    private String formatHeaderDate(String date) {
        SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Date parsedDate=null;
        try {
             parsedDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String  formattedDate=(new SimpleDateFormat("dd MMMM yyyy",Locale.ENGLISH)).format(parsedDate);
        String  today=(new SimpleDateFormat("dd MMMM yyyy",Locale.ENGLISH)).format(Calendar.getInstance().getTime());
        if(today.equals(formattedDate))
            return " Today ";
        Calendar yesterday=Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH,-1);
        today=(new SimpleDateFormat("dd MMMM yyyy",Locale.ENGLISH)).format(yesterday.getTime());
        if(today.equals(formattedDate))
            return " Yesterday ";
        return formattedDate;
    }

    /**
     * save and restore keep the translation from reaching later draws on the shared canvas. With a
     * child top of 40 and a header height of 60, the sticky case translates by 0 and pins the
     * header at the top. The non-sticky case translates by -20, so the header scrolls off with its
     * item.
     */
    private void drawHeader(Canvas c, View child, View headerView) {
        c.save();
        // Sticky headers never scroll above the top edge
        if (stickyHeader)
            c.translate(0, Math.max(0, child.getTop() - headerView.getHeight()));
        else
            c.translate(0, (child.getTop() - headerView.getHeight()));
        headerView.draw(c);
        c.restore();
    }

    /**
     * A detached view needs an explicit measure and layout before it can draw. Width is the
     * parent's width less horizontal padding, as the layout params allow, and height is
     * unconstrained. This runs only once, so every header uses this first size.
     */
    private void measureHeader(View headerView, ViewGroup parent) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                headerView.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                headerView.getLayoutParams().height);

        headerView.measure(childWidthSpec, childHeightSpec);
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        if (null == headerView) {

            headerView = createHeaderView(parent);
            headerText = headerView.findViewById(R.id.list_item_section_text);
            measureHeader(headerView, parent);
        }


        // Starts empty, so the first visible child draws a header unless its text is empty. With
        // stickyHeader that header stays pinned at the top while later section headers draw over
        // it.
        CharSequence previousHeader = "";

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);

            final CharSequence title = callback.getHeaderText(position);
            SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
            // The spaces pad the label so the rounded background reaches past the text on both
            // sides.
            String str="  "+formatHeaderDate(String.valueOf(title))+"  ";
            Log.e("text","str===>>>>"+str);
            spannableStringBuilder.append(str);
            DynamicDrawableSpan newDrawSpan=new DynamicDrawableSpan() {
                @Override
                public Drawable getDrawable() {
                    Drawable d = context.getResources()
                            .getDrawable(R.drawable.bg_recycle_section_header);
                    return d;
                }
            };

            spannableStringBuilder.setSpan(new RoundedBackgroundSpan(),0,str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            headerText.setText(spannableStringBuilder);
            // Text is set on the shared view for every child, but a header is drawn only on a
            // change of date or at a section start. Each draw uses the text just set.
            if (!previousHeader.equals(title) || callback.isSectionHeader(position)) {
                drawHeader(c, child, headerView);
                previousHeader = title;
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Can be RecyclerView.NO_POSITION (-1) for a view being removed, and that value reaches
        // the callback unchanged.
        int position = parent.getChildAdapterPosition(view);

        if (callback.isSectionHeader(position)) {
            outRect.top = sectionMargin;
        }
    }

    public interface SectionCallback {

        boolean isSectionHeader(int position);

        CharSequence getHeaderText(int position);
    }

    /**
     * Replaces the spanned text with its own drawing. getSize reports the plain text width, so the
     * pill's width matches the padded label.
     */
    private class RoundedBackgroundSpan extends ReplacementSpan implements LineHeightSpan {

        /**
         * Left empty, so the line keeps the TextView's normal height.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {


        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Log.e("draw", "===>>>"+bottom);
            // The rectangle spans the whole line from top to bottom and the text's measured width,
            // with a 25 px corner radius. The text is drawn after it so it sits on top of the
            // fill.
            RectF rect = new RectF(x, top, x + paint.measureText(text, start, end), bottom);
            paint.setColor(themeColor.data);
            canvas.drawRoundRect(rect, 25, 25, paint);
            paint.setColor(Color.parseColor("#ffffff"));
            canvas.drawText(text, start, end, x, y, paint);

        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return Math.round(paint.measureText(text, start, end));
        }
    }
}
