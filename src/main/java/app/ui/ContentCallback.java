/*
 * Exposes a FilterDrawer controller and lets callers add and remove its callbacks.
 */
package app.ui;

import app.filterdrawer.FilterDrawer;

public interface ContentCallback {
    FilterDrawer getController();

    void addListener(FilterDrawer.FilterDrawerCallback filterDrawerCallback);

    void removeListener(FilterDrawer.FilterDrawerCallback filterDrawerCallback);
}
