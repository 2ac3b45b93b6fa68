package com.evlanex.suaraburungciblekpikat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens: sets the screen's content and action bar, offers Up when a
 * parent screen can be reached, and hands the action bar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds whether a screen's parent screens are part of this app.
     */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent screens is declared in this app. The navigation
         * style ("material") does not change which screens count.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return parentIntent(activity) != null;
        }

        static Intent parentIntent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called first in onCreate, before the screen looks up its views. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the screen is created, with the action bar's background and title colours, or -1
     * for a colour the action bar does not have.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        int foregroundColor = -1;
        if (isToolbarEnabled() && (getSupportActionBar() != null)) {
            int color = ThemeAttributes.getColor(this, R.attr.colorPrimary);
            backgroundColor = (color != 0) ? color : -1;
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemedContext(this, themeId));
            }
        }
        onToolbarSwatchReady(backgroundColor, foregroundColor);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes a screen's options menu, which the screen has already inflated. This base class
     * has no items of its own to add, whatever addCommonItems asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        Intent parent = ParentChecker.parentIntent(this);
        return (parent != null) ? parent : super.getSupportParentActivityIntent();
    }
}
