// Stand-in for androidx.appcompat's ActionBar (AndroidX appcompat AAR, which can't run here without
// its resources): it drives the framework action bar of the activity's window.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar frameworkBar;

    ActionBar(android.app.ActionBar frameworkBar) {
        this.frameworkBar = frameworkBar;
    }

    public void setTitle(CharSequence title) {
        frameworkBar.setTitle(title);
    }

    public CharSequence getTitle() {
        return frameworkBar.getTitle();
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        frameworkBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public int getDisplayOptions() {
        return frameworkBar.getDisplayOptions();
    }
}
