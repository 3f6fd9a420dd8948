/*
 * Extends DetailSectionsBase with filter and selection fields; a negative firstRowIndex or
 * resumeIndex marks the start or end.
 */
package app.detail;

public class SortableGridFragment extends DetailSectionsBase {

    public boolean isFiltered = false;
    public int selectedIndex = 0;

    public boolean isAtStart() {
        return firstRowIndex < 0;
    }

    public boolean isAtEnd() {
        return resumeIndex < 0;
    }

}
