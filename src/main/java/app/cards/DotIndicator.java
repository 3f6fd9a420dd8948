/*
 * Holds a row's page-indicator dots and their two colors; PresenterRow.selectPosition recolors the
 * children of dotContainer and records the highlighted index in selected.
 */
package app.cards;

import android.widget.LinearLayout;

public class DotIndicator {
	public final LinearLayout dotContainer;
	public final int activeColor;
	public final int inactiveColor;
	public int selected;
	public final int dotSize;
	public final int dotSpacing;

	public DotIndicator(LinearLayout llIndicator, int activeColor, int inactiveColor, int numPages, int dotSize, int dotSpacing) {
		this.dotContainer = llIndicator;
		this.activeColor = activeColor;
		this.inactiveColor = inactiveColor;
		this.dotSize = dotSize;
		this.dotSpacing = dotSpacing;
	}
}
