// Stand-in for the support library's AppCompatActivity: the framework Activity already has a
// toolbar action bar, so each member hands on to it.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(final Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Returns null when the window has no action bar.
     */
    public ActionBar getSupportActionBar() {
        final android.app.ActionBar bar = getActionBar();
        return bar != null ? new ActionBar(bar) : null;
    }

    // As in the library, a configuration change asks the subclass for the object to keep.
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
