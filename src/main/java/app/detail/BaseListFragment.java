/*
 * Inherits all DetailSectionsBase behaviour without adding or overriding anything.
 */
package app.detail;

public class BaseListFragment extends DetailSectionsBase {

}
