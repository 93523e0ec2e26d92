/*
 * Base lifecycle for the app's screens. onCreate stores the application context in NetworkUtils,
 * lets the subclass set its layout, and then, if the layout has a toolbar and the subclass enables
 * it, installs that toolbar as the support action bar with Up shown when a parent is reachable.
 * onPostCreate passes the theme's primary colour to onToolbarSwatchReady. Choosing Up finishes the
 * screen. ParentChecker decides reachability by trying to load the subclass's parent class names.
 */
package com.calvinix.nattinatasha.karolg;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the screen's layout, makes its toolbar the action bar and hands the
 * toolbar colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Class names of the screens that Up leads back to. */
    public abstract String[] getParentClassNamesArray();

    /** bgColor colours the screen's controls, textColor tints them; -1 means unknown. */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setContext(this.getApplicationContext());
        this.setContentView();
        // The lookup runs after setContentView. A layout without R.id.toolbar gives null and
        // installs no support action bar, so setToolbarTitle then falls back to setTitle.
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null && this.isToolbarEnabled()) {
            this.setSupportActionBar(toolbar);
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen inflates its controls in its own onCreate, so the colours follow it.
        this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Uses the window title whenever no support action bar was installed, which happens when the
     * toolbar is disabled or absent.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            this.setTitle(titleId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than starting a parent class, so whatever screen is below
        // it on the back stack reappears.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    public static class ParentChecker {

        public ParentChecker() {
        }

        /** True when one of the screen's parent classes exists in this app. */
        boolean isReachable(Activity activity, String theme) {
            // Screens not derived from this class have no parent list and count as unreachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // The first name that resolves ends the loop with true, and an empty array gives
            // false. Class.forName also initializes the class it finds.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return false;
        }
    }
}
