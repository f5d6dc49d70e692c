// Stand-in for the maker's core library: the splash's skip counter, a plain text view here.
package com.lordavia.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SkipCounterView extends TextView {

    public SkipCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkipCounterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
