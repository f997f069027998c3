// Stand-in for androidx.appcompat's AppCompatActivity (AndroidX appcompat AAR): the real one needs
// its own compiled theme resources, which Robolectric here does not have (Resources$NotFoundException
// in onCreate). It extends the real androidx FragmentActivity, so lifecycle, ViewModels and
// fragments are the real ones; the action bar is the framework's, the delegate keeps the local night
// mode across recreation as AppCompat does.
package androidx.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private AppCompatDelegate delegate;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        int mode = AppCompatDelegate.localNightMode(getClass());
        if (mode == AppCompatDelegate.MODE_NIGHT_YES || mode == AppCompatDelegate.MODE_NIGHT_NO) {
            Configuration override = new Configuration();
            override.uiMode = (newBase.getResources().getConfiguration().uiMode
                    & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (mode == AppCompatDelegate.MODE_NIGHT_YES
                    ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
            applyOverrideConfiguration(override);
        }
    }

    public AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = new AppCompatDelegate(this);
        }
        return delegate;
    }

    @Nullable
    public ActionBar getSupportActionBar() {
        android.app.ActionBar frameworkBar = getActionBar();
        return frameworkBar == null ? null : new ActionBar(frameworkBar);
    }
}
