/*
 * Configures a DrawerLayout and its ActionBarDrawerToggle for an activity, with subclasses
 * supplying the toggle through createDrawerToggle. The constructor tints the scrim, registers the
 * toggle as a drawer listener, swaps the drawer indicator for a back arrow and locks the drawer
 * closed.
 */
package app.filterdrawer;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lionsgate.norvefen.R;

import java.util.Objects;

public abstract class DrawerToggleBase {

    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;


    /**
     * Called from the base constructor, before subclass field initializers and constructor bodies
     * run, so an implementation must not depend on subclass state while creating the toggle.
     */
    public abstract ActionBarDrawerToggle createDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int open, int close);

    public DrawerToggleBase(AppCompatActivity activity, Toolbar toolbar, DrawerLayout drawerLayout) {
        // With no layout, both public fields stay null and nothing is configured; code using them
        // must allow for that.
        if (drawerLayout == null) {
            Objects.toString(toolbar);
            Objects.toString(drawerLayout);
            return;
        }

        Objects.toString(toolbar);
        toString();

        this.drawerLayout = drawerLayout;
        this.drawerLayout.setScrimColor(activity.getResources().getColor(R.color.color01_A6));

        drawerToggle = createDrawerToggle(activity, this.drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        // Register the toggle as a drawer listener
        this.drawerLayout.addDrawerListener(drawerToggle);

        Drawable home = activity.getResources().getDrawable(R.drawable.clone_abc_ic_ab_back_material, activity.getTheme());

        // Use the back arrow as the home indicator (null falls back to the theme's one), then
        // show it instead of the drawer indicator.
        drawerToggle.setHomeAsUpIndicator(home);
        drawerToggle.syncState();
        drawerToggle.setDrawerIndicatorEnabled(false);

        // While locked closed the user cannot swipe the drawer open; it has to be opened from
        // code.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

}
