/*
 * Models a questionnaire read from JSON: its id, name, position, version and an ordered list of
 * questions, each with an answer, related question ids and a nested category. parseField handles
 * one top-level field at a time. It reads either from a JsonReader or, when the reader is null,
 * from a value passed in directly, such as one stored earlier. After parsing, it writes the
 * field's value into the optional cache map under the JSON key, so the same map can later be
 * replayed through parseField with a null reader.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Questionnaire extends CachedModel {

    public static final String TAG2 = Questionnaire.class.getSimpleName();
    public static final Parcelable.Creator<Questionnaire> CREATOR = new BaseModel.ModelCreator<>(Questionnaire.class);

    public String name;
    public int version, position;

    public final List<QuestionListItem> questions = new ArrayList<>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean parseField(String fKey, JsonReader js, Object value, Map<String, Object> cache, boolean minimal, boolean splitField) throws IOException, InstantiationException, IllegalAccessException {
        QuestionnaireKey tag = QuestionnaireKey.fromKey(fKey);
        if (tag != null) {

            switch (tag) {
                case ID:
                    if(js != null) {
                        value = readString(js, id);
                    }
                    id = (String) value;
                    break;
                case Name:
                    if(js != null) {
                        value = readString(js, name);
                    }
                    name = (String) value;
                    break;
                case Position:
                    if(js != null) {
                        value = readInt(js, position);
                    }
                    position = (int)value;
                    break;
                case V:
                    if(js != null) {
                        value = readInt(js, version);
                    }
                    version = (int)value;
                    break;
                case Question_List:

                    // Replaces the whole question list on each parse. Each array element is read
                    // into a fresh item and then appended in document order.
                    if(js != null) {
                        js.beginArray();
                        questions.clear();
                        while (js.hasNext()) {
                            QuestionListItem qli = new QuestionListItem();
                            js.beginObject();
                            while (js.hasNext()) {
                                // Item keys go through the same case-insensitive lookup as
                                // top-level keys. A key that maps to a non-item constant, such as
                                // "name", falls to default and is skipped, just like an unknown
                                // key.
                                QuestionnaireKey key = QuestionnaireKey.fromKey(js.nextName());
                                boolean recognized = true;
                                if(key != null) {
                                    switch (key) {

                                        case Question_ListItem_ID:
                                            qli.questionId = readString(js, qli.questionId);
                                            break;

                                        case Question_ListItem_Answer:
                                            qli.answer = readString(js, qli.answer);
                                            break;

                                        case Question_ListItem_Question:
                                            qli.question = readString(js, qli.question);
                                            break;

                                        case Question_ListItem_Order:
                                            qli.order = readInt(js, qli.order);
                                            break;

                                        case Question_ListItem_Related:
                                            // Related question ids replace the previous ones. Each
                                            // entry is read with an empty-string fallback.
                                            qli.relatedQuestions.clear();
                                            js.beginArray();
                                            while (js.hasNext()) {
                                                qli.relatedQuestions.add(readString(js, ""));
                                            }

                                            while (js.hasNext()) {
                                                js.skipValue();
                                            }
                                            js.endArray();
                                            break;
                                        case Question_ListItem_Category:
                                            // Category fields reuse the top-level ID, Position, V
                                            // and Name keys, so "_id", "position", "__v" and
                                            // "name" inside the category object fill the nested
                                            // Category. Any other key is skipped.
                                            js.beginObject();
                                            while (js.hasNext()) {
                                                QuestionnaireKey cKey = QuestionnaireKey.fromKey(js.nextName());
                                                if(cKey != null) {
                                                    switch (cKey) {
                                                        case ID:
                                                            qli.category.id = readString(js, qli.category.id);
                                                            break;
                                                        case Position:
                                                            qli.category.position = readInt(js, qli.category.position);
                                                            break;
                                                        case V:
                                                            qli.category.version = readInt(js, qli.category.version);
                                                            break;
                                                        case Name:
                                                            qli.category.name = readString(js, qli.category.name);
                                                            break;
                                                        default:
                                                            js.skipValue();
                                                            break;
                                                    }
                                                } else {
                                                    js.skipValue();
                                                }
                                            }
                                            while (js.hasNext()) {
                                                js.skipValue();
                                            }
                                            js.endObject();
                                            break;
                                        default:
                                            recognized = false;
                                            break;
                                    }
                                }else {
                                    recognized = false;
                                }
                                if (!recognized) {
                                    js.skipValue();
                                }
                            }
                            while (js.hasNext()) {
                                js.skipValue();
                            }
                            js.endObject();
                            questions.add(qli);
                        }
                        while (js.hasNext()) {
                            js.skipValue();
                        }
                        js.endArray();

                        // The live questions list itself, not a copy, is what the cache stores for
                        // this field.
                        value = questions;
                    }else {
                        // The incoming list is copied before questions is cleared, because a
                        // replayed cache value can be the same questions list. Clearing first
                        // would then empty the source before addAll runs.
                        List copy = new ArrayList((List)value);
                        questions.clear();
                        questions.addAll(copy);
                    }
                    break;
                default:
                    return false;
            }

            // Fields from both the reader and the direct-value paths are stored under their JSON
            // key, for example "questions" or "_id".
            if (cache != null) {
                cache.put(tag.key, value);
            }
            return true;
        } else {
            return false;
        }
    }

    public enum QuestionnaireKey {
        ID("_id"),
        V("__v"),
        Name("name"),
        Position("position"),
        Question_List("questions"),

        Question_ListItem_ID("questionId"),
        Question_ListItem_Answer("answer"),
        Question_ListItem_Question("question"),
        Question_ListItem_Order("order"),
        Question_ListItem_Related("relatedQuestions"),
        Question_ListItem_Category("category");

        public final String key;

        QuestionnaireKey(String key) {
            this.key = key;
        }

        /**
         * Linear, case-insensitive scan over all constants, so "NAME" and "name" both match Name.
         * Returns null for an unknown or null key.
         */
        public static QuestionnaireKey fromKey(String key) {
            for (QuestionnaireKey t : QuestionnaireKey.values()) {
                if (t.key.equalsIgnoreCase(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Inner, non-static class, so each item is tied to the Questionnaire instance that created it
     * during parsing.
     */
    public class QuestionListItem {
        public String questionId;
        public String answer;
        public String question;
        public int order;
        public final List<String> relatedQuestions = new ArrayList<>();
        public final Category category = new Category();
    }

    public class Category{
        public String id;
        public int position, version;
        public String name;
    }

}
