// Stands in for the ParallaxScroll library (com.nirhart:parallaxscroll): here a plain ScrollView without the parallax
// effect.
package com.nirhart.parallaxscroll.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ParallaxScrollView extends ScrollView {

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
