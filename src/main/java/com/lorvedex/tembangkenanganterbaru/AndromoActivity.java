/*
 * The order of calls matters here. onCreate runs the subclass's setContentView before it looks up
 * the toolbar by id, and only an existing, enabled toolbar becomes the support action bar, with Up
 * shown as isParentReachable says. onPostCreate then calls onToolbarSwatchReady once, with -1 for
 * both colours when the toolbar is missing or disabled. Up navigation goes through
 * getSupportParentActivityIntent, which builds an explicit Intent for the first entry of
 * getParentClassNamesArray that ParentChecker finds declared as an activity of this app.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: sets their layout, makes the toolbar of that layout the action bar, and
 * hands its colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; it must hold a Toolbar with id toolbar. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Fully qualified activity class names, tried in array order; null or an empty array means no
     * reachable parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** True shows the Up arrow, which leads to the first reachable parent class. */
    protected abstract boolean isParentReachable();

    /**
     * False keeps even an existing toolbar out of the action bar and makes onPostCreate report -1
     * for both colours.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colours are known, after onCreate of the screen: the toolbar's
     * background and text colour, -1 when there is no toolbar.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar ran just before.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            // Both colours are resolved in the toolbar's own context rather than the activity's.
            onToolbarSwatchReady(ThemeUtils.resolveColor(toolbar.getContext(), R.attr.colorPrimary),
                    ThemeUtils.getToolbarTextColor(toolbar.getContext()));
        }
        else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The base adds no items of its own, so withBaseItems changes nothing. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when an ad may be shown after onCreate; the ad stand-in (AdHelper) never asks. */
    public void onDelayedAdLoad() {
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        String parent = ParentChecker.findReachableParent(this);
        // setClassName with a Context uses this app's package, so the names must be full class
        // names of this app's activities; when no parent is found, the support library's default
        // is used.
        return parent != null ? new Intent().setClassName(this, parent) : super.getSupportParentActivityIntent();
    }

    static class ParentChecker {

        /** The theme key does not change which parents are reachable. */
        boolean isReachable(Activity activity, String themeKey) {
            return findReachableParent(activity) != null;
        }

        /** The first class of getParentClassNamesArray() that is an activity of this app, or null. */
        static String findReachableParent(Activity activity) {
            // Any other activity has no parent array, so it never gets a parent here.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    // getActivityInfo succeeds only for a component this app's manifest declares,
                    // so a name that is not declared throws NameNotFoundException and the next
                    // name is tried; e.g. {X, Y} with only Y declared returns Y.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return null;
        }
    }
}
