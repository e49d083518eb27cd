// Stand-in for the support library's Toolbar: the framework Toolbar does the work, this name lets
// layouts and code refer to it as before.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
