package com.jaldevio.babycrying;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout, makes its toolbar the action bar and offers the
 * About screen in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final int MENU_ABOUT = Menu.FIRST + 1000;

    protected Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass looks up its views after this, so the layout must be set here.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            final ActionBar bar = getSupportActionBar();
            if (bar != null) {
                // Up would lead nowhere without a parent screen to go to.
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so its views exist to take the colour.
        int barColor = -1;
        if (toolbar != null) {
            final Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                barColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(barColor, -1);
    }

    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(getText(titleId));
        }
    }

    /**
     * Adds the About item to a menu the subclass has filled. The flag asks for nothing more in
     * this app; every screen passes false.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.CATEGORY_SECONDARY, R.string.about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == MENU_ABOUT) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Inflates this screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names (relative to the package) of the screens that may be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colours are known.
     *
     * @param barColor  the toolbar's background colour, -1 when it has none
     * @param textColor the toolbar's text colour, -1 to take it from the toolbar theme
     */
    protected abstract void onToolbarSwatchReady(int barColor, int textColor);
}
