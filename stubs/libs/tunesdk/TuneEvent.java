// Stand-in for the TUNE marketing SDK (com.tune, repackaged here as tunesdk), which is not served: an event record.
package tunesdk;

import java.util.Date;
import java.util.List;

public class TuneEvent {
    public final String eventName;
    public String title;
    public String detail;
    public String contentId;
    public String contentType;
    public String deviceType;
    public String seriesName;
    public String seasonNumber;
    public Date date;
    public List<Object> items;

    public TuneEvent(String eventName) {
        this.eventName = eventName;
    }
}
