package net.mivorio.dev715649.app1008533;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * under a toolbar when isToolbarEnabled(). The toolbar's Up button leads to the first class of
 * getParentClassNamesArray() when isParentReachable().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar stands in for the window's own action bar.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
    }

    /** With the toolbar enabled, the layout goes below the toolbar of core_toolbar_frame. */
    @Override
    public void setContentView(int layoutResID) {
        if (!isToolbarEnabled()) {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.core_toolbar_frame);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.core_content));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** Called with colours of a toolbar swatch; -1 means none. Nothing here computes one. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called when ads may be loaded later; subclasses load theirs. */
    public void onDelayedAdLoad() {
    }

    /** The menu is already inflated by the caller; the flag is not used here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent can be reached by Up. */
    static class ParentChecker {
        /** True when the first parent class is an activity of this app; style names the Up style. */
        boolean isParentReachable(MivorioActivity activity, String style) {
            final String[] parents = activity.getParentClassNamesArray();
            return parents.length > 0 && new Intent().setClassName(activity, parents[0])
                    .resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
