/*
 * Holds the session token, account status, residency country and entitled services returned for an
 * account, parsed one JSON key per call. hasValidToken and isUsable use these fields to decide
 * whether the token can be used. reset clears them all back to their defaults. The entitled list
 * is only changed while its own lock is held.
 */
package app.account;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import app.config.AuthManager;
import app.norvefen.catalog.StreamingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Account info model. */
public class UserToken extends BaseModel {
  public static final Parcelable.Creator<UserToken> CREATOR = new ModelCreator<>(UserToken.class);

  public enum UserTokenField implements Tagged {
    Token("playSessionToken"),
    Status("accountStatus"),
    Products("EntitledMDSProducts"),
    ResidencyCountry("residencyCountry"),
    ;

    public final String tag;
    public static final Map<String, UserTokenField> fieldsByTag = BaseModel.buildTagMap(values());

    UserTokenField(String t) {
      tag = t;
    }

    @Override
    public String getTag() {
      return tag;
    }
  }

  /** Session token to access account info. */
  public String sessionToken;

  /** Account status; 999 means the token is not usable. */
  public int status;

  public String residencyCountry;
  
  public final List<StreamingService> entitledProducts = new ArrayList<>();

  public UserToken() {
    super();
  }

  /** Check to see if user has a logged-in token. */
  public boolean hasValidToken(AuthManager authManager) {
    // authManager is not used otherwise, but passing null throws at once.
    if (authManager == null) throw new RuntimeException("DEV ERROR");
    // The token must be non-empty and must not be the literal text null in any case, so "NULL" is
    // rejected too.
    return sessionToken != null && sessionToken.length() > 0 && !sessionToken.equalsIgnoreCase("null");
  }

  public boolean isUsable(AuthManager authManager) {
    // Adds the status check on top of hasValidToken, so an otherwise valid token with status 999
    // is rejected.
    return hasValidToken(authManager) && status != 999;
  }

  @Override
  public String toString() {
    return "UserToken[sessToken:" + sessionToken + " , status: " + status + " , residencyCountry: " + residencyCountry + "]";
  }

  @Override
  public boolean parseField(String tag, JsonReader reader)
      throws IOException, InstantiationException, IllegalAccessException {
    UserTokenField field = UserTokenField.fieldsByTag.get(tag);
    if (field == null) {
      return false;
    }
    switch (field) {
      case Token:
        sessionToken = readString(reader, sessionToken);
        break;
      case Status:
        status = readInt(reader, status);
        break;
      case Products:
        // Cleared and refilled under its lock, with each string converted through fromPlayName as
        // it is read.
        synchronized (entitledProducts) {
          entitledProducts.clear();
          reader.beginArray();
          while (reader.hasNext())
            entitledProducts.add(StreamingService.fromPlayName(reader.nextString()));
          while (reader.hasNext()) reader.skipValue(); // just to be safe
          reader.endArray();
        }
        break;
      case ResidencyCountry:
        residencyCountry = readString(reader, residencyCountry);
        break;
      default:
        return false;
    }
    return true;
  }

  @Override
  public void reset(Context context) {
    // Clears lastUpdated together with every parsed field, and sets status back to 0.
    lastUpdated = 0;
    sessionToken = null;
    status = 0;
    residencyCountry = null;
    synchronized (entitledProducts) {
      entitledProducts.clear();
    }
  }
}
