/*
 * Tracks viewing progress for one content item, keyed by its content id: the resume position,
 * whether it was completed, and when it was last viewed. beginParse prepares the item's instance
 * for an ongoing history request: it checks that the request is ready, resets it through
 * ensureOngoing, then marks it updated and fake, and finishParse clears fake again. While fake,
 * getResumeSeconds returns 0 and getLastViewedDate hides a parsed date. parseField takes either a
 * JSON reader or an already read value, can record what it stored into a map, and passes unknown
 * names on to an expired content item.
 */
package app.account;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import app.api.BaseApiRequest;
import app.api.PlaybackRequest;
import app.content.ContentRequest;
import user.UserHistoryRequest;

public class WatchProgress extends CachedModel {

    public long resumeSeconds = 0;
    public boolean completed = false, lastViewedIsNull = false;
    public String lastViewed = null;
    /**
     * lastViewedDate is a lazily parsed copy of lastViewed, and heuristicDate is the fallback when
     * it is absent.
     */
    public Date lastViewedDate=null, heuristicDate = null;
    public boolean fake = false, dirty = false;


    // Prepares the item's history entry for parsing by the given ongoing request and marks it as fake
    public static WatchProgress beginParse(UserHistoryRequest req, CatalogContent item) {
        // If no series is linked yet, the item is loaded or created first. Failures are rethrown
        // with their cause.
        if (item.getSeries()==null) try {
            CachedModel.getOrCreate(item.id, WatchProgress.class, false);
        } catch (Exception ex) { throw new RuntimeException(ex); }
        WatchProgress series = item.getSeries();
        // Throws when the request is not ready for this instance. ensureOngoing repeats this
        // check.
        if (!series.isRequestReady(req)) throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + req.synchronous + '/' + req.responded);
        series.ensureOngoing( req );
        // This runs after ensureOngoing's reset, which sets forceRefresh to true and lastUpdated
        // to 0; these lines then undo both.
        series.forceRefresh = false;
        series.markUpdated();
        series.fake = true;
        return item.getSeries();
    }

    public long getResumeSeconds() {
        // While fake, a positive position is reported as 0: fake with 120 gives 0, and not fake
        // with 120 gives 120.
        return (fake && resumeSeconds>0) ? 0 : resumeSeconds;
    }
    public void ensureOngoing(BaseApiRequest req) {
        if (!isRequestReady(req))  throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + ((req!=null) ? (req.synchronous + "/" + req.responded) : null));
        // This reset ignores its context, so null is accepted.
        reset(null);
    }
    @Override
    public void finishParse() {
        super.finishParse();
        // Cleared only after the base finish, so the instance stays fake until parsing has
        // completed.
        fake = false;
    }





    @Override
    public void reset(Context context) {
        // completed, heuristicDate and fake are left unchanged.
        lastUpdated = 0L;
        forceRefresh = true;
        resumeSeconds=0L;
        lastViewed=null; lastViewedDate=null;dirty=false;
    }



    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        return requestClass.equals(ContentRequest.class) || requestClass.equals(UserHistoryRequest.class) || requestClass.equals(PlaybackRequest.class);
    }


    // Information Methods

    @Override
    public String getName() {
        // Returns null when no CatalogContent is registered under this id.
        return (getContentInfo()==null) ? null : getContentInfo().titleBrief;
    }


    public CatalogContent getContentInfo() {
        return ContentRegistry.getInstance().getByKey(id, CatalogContent.class);
    }





    @Override
    public boolean parseField(@NonNull String name, @Nullable JsonReader json, Object oVal, @Nullable Map<String, Object> saveTo, boolean onChild, boolean doMark) throws IOException, InstantiationException, IllegalAccessException {
        WatchField field = WatchField.byTag.get(name);
        if (field==null) {
            // Unknown fields are handed to the content item
            CatalogContent item = getOrCreate(id, CatalogContent.class, false);
            // Only an expired item receives the field, with all three flags false; otherwise false
            // is returned and the value is left unread.
            if (item.isExpired())
                return item.parseField(name, json, oVal, saveTo, false, false, false);
            return false;
        }
        switch (field) {
            case ID:
                // When json is null, oVal must already hold the value with the matching type:
                // String for the id and lastViewed, Long for the resume position, and Boolean for
                // completion.
                if (json != null) oVal = BaseModel.readString(json, id);
                this.id = (String) oVal;
                break;
            case ResumePoint:
                if (json != null) oVal = BaseModel.readLong(json, resumeSeconds);
                this.resumeSeconds = (Long) oVal;
                break;
            case IsCompleted:
                if (json != null) oVal = BaseModel.readBooleanValue(json, completed);
                this.completed = (Boolean) oVal;
                break;
            case LastViewed:
                if (json != null) oVal = BaseModel.readString(json, null);
                // The cached date is dropped so that getLastViewedDate parses the new text.
                this.lastViewedDate=null;
                this.lastViewed = (String) oVal;
                break;
            default:
                // Title is in the map but has no case here, so it returns false without reading.
                return false;
        }
        // Records the stored value under its JSON tag, for example "resumeSeconds" mapped to 120L.
        if (saveTo != null) saveTo.put(field.tag, oVal);
        return true;
    }



    @Override
    public String toString() {
        CatalogContent content = getContentInfo();
        // -1 marks an unknown duration or credit time when the content is not registered.
        long duration = (content==null) ? -1 : content.duration;
        long creditTime = (content==null) ? -1 : content.creditTime;
        return super.toString() + "{isFake:" + fake + " , lastUpdated:" + new Date(getLastUpdated()) + " , resumePoint:" + resumeSeconds + " <> { creditTimeIn:" + (creditTime) + " , duration:" + (duration) + " } , lastViewed:["+lastViewed+ ", lastViewedIsNull?"+lastViewedIsNull+", heuristic:"+heuristicDate+"]"+" FOR [[ " + content + " ]] }";
    }



    public Date getLastViewedDate() {
        // When fake with a parsed date, null is returned. Otherwise the parsed date is returned,
        // or heuristicDate when none parses; so a fake entry without a parsed date still shows
        // heuristicDate.
        if (lastViewedDate==null && lastViewed!=null) lastViewedDate = BaseModel.parseDate(lastViewed, lastViewedDate);
        return ((fake && lastViewedDate != null)) ? null : lastViewedDate != null ? lastViewedDate : heuristicDate;
    }




    // CONSTANT Fields

    public final static Parcelable.Creator<WatchProgress> CREATOR = new BaseModel.ModelCreator<>(WatchProgress.class);


    public enum WatchField implements BaseModel.Tagged {
        ID("contentId"), ResumePoint("resumeSeconds"), IsCompleted("isCompleted"), LastViewed("lastViewed"), Title("displayTitle");
        public final String tag;
        WatchField(String tag) {
            this.tag = tag;
        }
        @Override
        public String getTag() {
            return tag;
        }

        public static final Map<String, WatchField> byTag = BaseModel.buildTagMap(values());
    }
}
