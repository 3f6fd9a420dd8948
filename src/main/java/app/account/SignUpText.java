/*
 * Holds sign-up, welcome and navigation copy plus a purchase-term-selector flag, filled one field
 * at a time from config JSON. parseField finds the SignUpTextKey for a tag and passes the reader,
 * acc and the field's current value to a BaseModel read helper. It stores the returned value in
 * the matching field and records it in result under the tag. setParent derives the id from the
 * parent's base name, and getName returns subscribeText.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Map;

import player.CodecName;

/**
 * Sign-up copy parsed from the config json.
 */
public class SignUpText extends CachedModel {
    /**
     * Parcels are rebuilt through BaseModel's reflective creator.
     */
    public static final Parcelable.Creator<SignUpText> CREATOR = new BaseModel.ModelCreator<SignUpText>(SignUpText.class);

    /**
     * Declared apart from the other fields but filled the same way, by the SignUpPortraitUrlRenew
     * case.
     */
    public String signUpPortraitUrlRenew;

    /**
     * Each of the 35 tags has its own case in parseField and its own field.
     */
    public static enum SignUpTextKey implements BaseModel.Tagged {
        SubscribeText("subscribeText"),
        BannerSubscribeText("bannerSubscribeText"),
        Welcome("freeTrialWelcome"),
        NeverHadSubscription("signUpAuthed"),
        NeverHadSubscriptionHeadline("signUpHeadlineAuthed"),
        StoreFreeTrialSignUp("storeFreeTrialSignUp"),
        SignupList("freeTrialSignUpList"),
        NoSignupList("noSignUpList"),
        WelcomeHeadline("welcomeHeadline"),
        NavAnaButton("navAnaButton"),
        NavSignUpButton("navSignUpButton"),
        SignUpHeadLine("signUpHeadline"),
        SignUpBody("signUpBody"),
        SignUpButton("signUpButton"),
        SignUpHeadLineSelector("signUpHeadlineSelector"),
        SignUpBodySelector("signUpBodySelector"),
        SignUpButtonSelector("signUpButtonSelector"),
        SignUpHeadlinePassword("signUpHeadlinePassword"),
        SignUpBodyPassword("signUpBodyPassword"),
        SignUpButtonPassword("signUpButtonPassword"),
        SignUpHeadlineProfile("signUpHeadlineProfile"),
        SignUpBodyProfile("signUpBodyProfile"),
        SignUpButtonProfile("signUpButtonProfile"),
        SignUpHeadingRenew("signUpHeadingRenew"),
        SignUpHeadlineRenew("signUpHeadlineRenew"),
        SignUpBodyRenew("signUpBodyRenew"),
        SignUpButtonRenew("signUpButtonRenew"),
        SignUpUrlRenew("signUpUrlRenew"),
        SignUpPortraitUrlRenew("signUpPortraitUrlRenew"),
        SignUpHeadlineSni("signUpHeadlineSni"),
        SignUpBodySni("signUpBodySni"),
        SignUpButtonSni("signUpButtonSni"),
        NoSignup("noSignUp"),
        ShowSelector("showPurchaseTermSelector"),
        WinbackLinkId("winbackLinkId"),
        ;


        public final String tag;
        @Override
        public String getTag() { return tag; }

        private SignUpTextKey(String tag) {
            this.tag = tag;
        }
        /**
         * Maps each JSON tag to its constant for dispatch in parseField.
         */
        public static final Map<String, SignUpTextKey> byKey = BaseModel.buildTagMap(SignUpText.SignUpTextKey.values());
    };

    @Override
    public void setParent(Object parent) {
        // The parent must be a CodecName, otherwise the cast throws. The model's id becomes that
        // parent's base name.
        id = ((CodecName)parent).getBaseName();
    }

    @Override
    public boolean parseField(String fieldName
            , JsonReader json, Object acc, Map<String,Object> result
            , boolean newItem, boolean requireAll) throws IOException
                , InstantiationException
                , IllegalAccessException {

        // An unknown tag returns false. Every known tag returns true.
        SignUpTextKey key = SignUpTextKey.byKey.get(fieldName);
        if (key == null) {
            return false;
        } else switch (key) {

            case SubscribeText:
                // Every string case uses this pattern: the helper receives the reader, acc and the
                // current value, and what it returns is written to the field and kept in acc for
                // result.
                acc = BaseModel.readStringOrDefault(json, acc, this.subscribeText);
                subscribeText = (String) acc;
                break;
            case Welcome:
                acc = BaseModel.readStringOrDefault(json, acc, this.welcome);
                welcome = (String) acc;
                break;
            case NeverHadSubscription:
                acc = BaseModel.readStringOrDefault(json, acc, this.neverHadSubscription);
                neverHadSubscription = (String) acc;
                break;
            case NeverHadSubscriptionHeadline:
                acc = BaseModel.readStringOrDefault(json, acc, this.neverHadSubscriptionHeadline);
                neverHadSubscriptionHeadline = (String) acc;
                break;
            case BannerSubscribeText:
                acc = BaseModel.readStringOrDefault(json, acc, this.bannerSubscribeText);
                bannerSubscribeText = (String) acc;
                break;
            case StoreFreeTrialSignUp:
                acc = BaseModel.readStringOrDefault(json, acc, this.storeFreeTrialSignUp);
                storeFreeTrialSignUp = (String) acc;
                break;
            case SignupList:
                acc = BaseModel.readStringOrDefault(json, acc, this.signupList);
                this.signupList = (String) acc;
                break;
            case NoSignupList:
                acc = BaseModel.readStringOrDefault(json, acc, this.noSignupList);
                noSignupList = (String) acc;
                break;

            case WelcomeHeadline:
                acc = BaseModel.readStringOrDefault(json, acc, this.welcomeHeadline);
                welcomeHeadline = (String) acc;
                break;
            case NavAnaButton:
                acc = BaseModel.readStringOrDefault(json, acc, this.navAnaButton);
                navAnaButton = (String) acc;
                break;
            case NavSignUpButton:
                acc = BaseModel.readStringOrDefault(json, acc, this.navSignUpButton);
                navSignUpButton = (String) acc;
                break;

            // The plain, Selector, Password, Profile, Renew and Sni groups each carry their own
            // headline, body and button copy, stored in the fields of the same names.
            case SignUpHeadLine:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpHeadLine);
                signUpHeadLine = (String) acc;
                break;
            case SignUpBody:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpBody);
                signUpBody = (String) acc;
                break;
            case SignUpButton:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpButton);
                signUpButton = (String) acc;
                break;

            case SignUpHeadLineSelector:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpHeadlineSelector);
                signUpHeadlineSelector = (String) acc;
                break;
            case SignUpBodySelector:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpBodySelector);
                signUpBodySelector = (String) acc;
                break;
            case SignUpButtonSelector:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpButtonSelector);
                signUpButtonSelector = (String) acc;
                break;

            case SignUpHeadlinePassword:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpHeadlinePassword);
                signUpHeadlinePassword = (String) acc;
                break;
            case SignUpBodyPassword:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpBodyPassword);
                signUpBodyPassword = (String) acc;
                break;
            case SignUpButtonPassword:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpButtonPassword);
                signUpButtonPassword = (String) acc;
                break;

            case SignUpHeadlineProfile:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpHeadlineProfile);
                signUpHeadlineProfile = (String) acc;
                break;
            case SignUpBodyProfile:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpBodyProfile);
                signUpBodyProfile = (String) acc;
                break;
            case SignUpButtonProfile:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpButtonProfile);
                signUpButtonProfile = (String) acc;
                break;

            // The Renew group also carries a heading, a URL and a portrait URL besides headline,
            // body and button.
            case SignUpHeadingRenew:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpHeadingRenew);
                signUpHeadingRenew = (String) acc;
                break;
            case SignUpHeadlineRenew:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpHeadlineRenew);
                signUpHeadlineRenew = (String) acc;
                break;
            case SignUpBodyRenew:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpBodyRenew);
                signUpBodyRenew = (String) acc;
                break;
            case SignUpButtonRenew:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpButtonRenew);
                signUpButtonRenew = (String) acc;
                break;
            case SignUpUrlRenew:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpUrlRenew);
                signUpUrlRenew = (String) acc;
                break;
            case SignUpPortraitUrlRenew:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpPortraitUrlRenew);
                signUpPortraitUrlRenew = (String) acc;
                break;

            case SignUpHeadlineSni:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpHeadlineSni);
                signUpHeadlineSni = (String) acc;
                break;
            case SignUpBodySni:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpBodySni);
                signUpBodySni = (String) acc;
                break;
            case SignUpButtonSni:
                acc = BaseModel.readStringOrDefault(json, acc, this.signUpButtonSni);
                signUpButtonSni = (String) acc;
                break;

            case NoSignup:
                acc = BaseModel.readStringOrDefault(json, acc, this.noSignup);
                noSignup = (String) acc;
                break;

            case ShowSelector:
                // The return value is unboxed into a boolean, so acc must not be null at this
                // cast.
                acc = BaseModel.readBooleanOrDefault(json, acc, this.showPurchaseTermSelector);
                showPurchaseTermSelector = (boolean) acc;
                break;

            case WinbackLinkId:
                acc = BaseModel.readStringOrDefault(json, acc, this.winbackLinkId);
                winbackLinkId = (String) acc;
                break;

            default:
                // Reached only if a constant without a case is added. It still records acc and
                // returns true.
                break;
        }
        // Unlike ContentItem, acc is recorded even when null.
        if (result != null) result.put(key.tag, acc);
        return true;
    }

    /**
     * Not marked nullable but stays null until parsed. getName returns it.
     */
    public String subscribeText;
    public String bannerSubscribeText;
    @Nullable public String welcome;

    @Nullable public String neverHadSubscription;
    @Nullable public String neverHadSubscriptionHeadline;

    @Nullable public String storeFreeTrialSignUp;

    /**
     * Both lists are kept as single strings, exactly as read.
     */
    public String signupList;

    public String noSignupList;

    @Nullable public String welcomeHeadline;

    @Nullable public String navAnaButton;

    @Nullable public String navSignUpButton;

    @Nullable public String signUpHeadLine; // headline
    @Nullable public String signUpBody; // small copy
    @Nullable public String signUpButton;

    @Nullable public String signUpHeadlineSelector; // headline
    @Nullable public String signUpBodySelector; // small copy
    @Nullable public String signUpButtonSelector;

    @Nullable public String signUpHeadlinePassword; // headline
    @Nullable public String signUpBodyPassword; // small copy
    @Nullable public String signUpButtonPassword;

    @Nullable public String signUpHeadlineProfile; // headline
    @Nullable public String signUpBodyProfile; // small copy
    @Nullable public String signUpButtonProfile;

    @Nullable public String signUpHeadingRenew;
    @Nullable public String signUpHeadlineRenew; // headline
    @Nullable public String signUpBodyRenew; // small copy
    @Nullable public String signUpButtonRenew;
	@Nullable public String signUpUrlRenew;

    @Nullable public String signUpHeadlineSni; // headline


    @Nullable public String signUpBodySni; // small copy
	@Nullable public String signUpButtonSni;

    @Nullable public String noSignup;

    /**
     * Stays false until the showPurchaseTermSelector tag is parsed.
     */
    public boolean showPurchaseTermSelector;

    @Nullable public String winbackLinkId;

    /**
     * Turns each two-character backslash-n sequence into a real line break: a backslash followed
     * by n between "a" and "b" becomes "a", newline, "b". A null input returns null.
     */
    public final String unescapeNewlines(String text) {
        return text == null ? null : text.replace("\\n", "\n");
    }


    @Override
    public String getName() {
        // Uses the subscribe text as the model's name, so the name is null until that tag is
        // parsed.
        return subscribeText;
    }
}
