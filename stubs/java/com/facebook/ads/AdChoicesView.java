/* Stand-in for Facebook Audience Network (not loadable on the JVM): every ad load reports an error, as with no fill. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** An empty view in place of the "AdChoices" icon of a native ad. */
public class AdChoicesView extends View {

    public AdChoicesView(Context context, NativeBannerAd nativeAd, boolean expandable) {
        super(context);
    }
}
