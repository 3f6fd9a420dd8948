package app.filterdrawer;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lionsgate.norvefen.R;

import java.util.ArrayList;
import java.util.Objects;

public abstract class DrawerToggleBase {

    public DrawerLayout drawerLayout;
    public g.c_2 drawerToggle;


    public abstract g.c_2 createDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int open, int close);

    public DrawerToggleBase(g.j_2 activity, Toolbar toolbar, DrawerLayout drawerLayout) {
        // Without a drawer layout nothing is set up, and drawerLayout and drawerToggle stay null.
        if (drawerLayout == null) {
            Objects.toString(toolbar);
            Objects.toString(drawerLayout);
            return;
        }

        Objects.toString(toolbar);
        toString();

        this.drawerLayout = drawerLayout;
        this.drawerLayout.setScrimColor(activity.getResources().getColor(R.color.color01_A6));

        // This abstract call runs before the subclass constructor body, so an override must not
        // read subclass fields at creation.
        drawerToggle = createDrawerToggle(activity, this.drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        // Register the toggle as a drawer listener
        if (this.drawerLayout.H == null) {
            // The listener list is created lazily, so it may still be null here.
            this.drawerLayout.H = new ArrayList<>();
        }
        this.drawerLayout.H.add(drawerToggle);

        Drawable home = activity.getResources().getDrawable(R.drawable.clone_abc_ic_ab_back_material, activity.getTheme());

        // Use the back arrow as the home indicator, falling back to the theme's one
        if (home == null) {
            drawerToggle.e = drawerToggle.a.d();
        } else {
            drawerToggle.e = home;
        }
        if (!drawerToggle.f) {
            drawerToggle.e(drawerToggle.e, 0);
        }
        drawerToggle.g();
        if (drawerToggle.f) {
            drawerToggle.e(drawerToggle.e, 0);
            drawerToggle.f = false;
        }

        // Locked closed so the user cannot swipe the drawer open; it has to be opened from code.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

}
