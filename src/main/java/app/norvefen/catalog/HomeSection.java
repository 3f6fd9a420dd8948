/*
 * Enumerates the home screen sections, each with a display title and its own list of promotions,
 * and converts between sections and titles. Titles are indexed in a case-insensitive map.
 * writeToParcel sends the title, and the creator resolves it back through fromKey.
 */
package app.norvefen.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.account.Promotion;

/**
 * Sections of the home screen
 */
public enum HomeSection implements Parcelable {

    /**
     * Designates home
     */
    Home("Home"),

    /**
     * Free Episodes
     */
    FreeEpisodes("Free Episodes"),

    /**
     * Featured section
     */
    Featured("Featured"),

    /**
     * Originals section
     */
    Originals("Originals"),

    /**
     * Movies section
     */
    Movies("Movies"),

    /**
     * Unknown
     */
    NA("NA");

	/// Simple class name
    final static public String TAG = HomeSection.class.getSimpleName();

    final static public Map<String, HomeSection> byKey = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final static public Parcelable.Creator<HomeSection> CREATOR;


    /**
     * There is one list per constant, so anything added here is shared by every user of that
     * section. The list is not written to a parcel.
     */
    public final List<Promotion> contents = new ArrayList<>();

    public final String title;

    static {
    	// The keys are titles, not constant names, and NA is not registered. Upper-casing does not
    	// change matching, because the map compares keys without regard to case.
    	byKey.put(Home.title.toUpperCase(), Home);
    	byKey.put(FreeEpisodes.title.toUpperCase(), FreeEpisodes);
    	byKey.put(Featured.title.toUpperCase(), Featured);
    	byKey.put(Originals.title.toUpperCase(), Originals);
    	byKey.put(Movies.title.toUpperCase(), Movies);

        CREATOR = new Parcelable.Creator<HomeSection>() {
            @Override
            public HomeSection createFromParcel(Parcel parcel) {
                HomeSection value;
                try {
                    value = fromKey(parcel.readString());
                } catch (Exception e) {
                    // A failing read yields null rather than NA.
                    value = null;
                }
                return value;
            }

            @Override
            public HomeSection[] newArray(int i) {
                return new HomeSection[i];
            }
        };

    }

    /**
     * Constructor
     */
    HomeSection(String title) {
        this.title = title;
    }

    /**
     * A null or unknown key falls back to NA. For example, "free episodes" gives FreeEpisodes,
     * while "FreeEpisodes" gives NA.
     */
    static public HomeSection fromKey(final String key) {
        final HomeSection home;
        if (key == null) {
            home = HomeSection.NA;
        } else {
            final HomeSection h = byKey.get(key);
            home = (h == null ? NA : h);
        }
        return home;
    }


    @Override
    public String toString() {
        // Returns the constant name, which can differ from the parceled title: FreeEpisodes prints
        // as "FreeEpisodes" but is written as "Free Episodes".
        return name();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
    }
}
