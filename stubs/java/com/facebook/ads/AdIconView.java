/* Stand-in for Facebook Audience Network (not loadable on the JVM): every ad load reports an error, as with no fill. */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** An empty view in place of a native ad's icon; usable from XML layouts. */
public class AdIconView extends View {

    public AdIconView(Context context) {
        super(context);
    }

    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
