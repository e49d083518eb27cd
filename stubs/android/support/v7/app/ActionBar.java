// Stand-in for the support library's ActionBar, whose members are known here only by their
// obfuscated names; each hands on to the framework ActionBar it wraps.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(final android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Puts back the theme's up indicator. */
    public void b() {
        bar.setHomeAsUpIndicator(null);
    }

    /** Shows or hides the app icon. */
    public void c(final boolean show) {
        bar.setDisplayShowHomeEnabled(show);
    }

    /** Shows or hides the back arrow. */
    public void a(final boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows or hides the title. */
    public void b(final boolean show) {
        bar.setDisplayShowTitleEnabled(show);
    }

    public void a(final CharSequence title) {
        bar.setTitle(title);
    }
}
