// Stand-in for the support library's ActionBar: each member hands on to the framework ActionBar it
// wraps.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(final android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void show() {
        bar.show();
    }

    /** A null indicator puts back the theme's. */
    public void setHomeAsUpIndicator(final Drawable indicator) {
        bar.setHomeAsUpIndicator(indicator);
    }

    public void setDisplayShowHomeEnabled(final boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayHomeAsUpEnabled(final boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowTitleEnabled(final boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setTitle(final CharSequence title) {
        bar.setTitle(title);
    }
}
