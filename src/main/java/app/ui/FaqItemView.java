/*
 * Builds an expandable FAQ group: the header inflated in setDataProvider shows the Questionnaire
 * name and an arrow, and clicking it toggles expanded and calls setState. State 100 inflates a
 * fresh body with one question/answer row per item in questions and appends it below the header.
 * State 99 only turns the arrow right, since onClick has already removed the old body. The
 * constructor must set the inflater before setDataProvider, which inflates with getInflater(), and
 * arrow must be set before any setState call.
 */
package app.ui;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;

import app.account.Questionnaire;

import java.util.List;

public class FaqItemView extends LinearLayout implements View.OnClickListener {
    public Context context;
    /**
     * Either 100 (expanded) or 99 (collapsed) when set through onClick; any other value is stored
     * but changes nothing on screen.
     */
    public int state;
    public LayoutInflater inflater;
    public Questionnaire dataProvider;
    public View header;
    public View body;
    public boolean expanded = false;
    public ImageView arrow;

    public FaqItemView(Context context, Questionnaire dataProvider) {
        super(context);
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(2, 1, 2, 1);
        setInflater(LayoutInflater.from(this.context));
        setDataProvider(dataProvider);
    }

    public void setHeader(View headerView) {
        this.header = headerView;
    }


    public View getHeader() {
        return this.header;
    }


    public LayoutInflater getInflater() {
        return inflater;
    }

    public View getBody() {
        return body;
    }

    public Questionnaire getDataProvider() {
        return dataProvider;
    }


    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setState(int state) {
        this.state = state;

        switch (getState()) {
            // expanded
            case 100:
                arrow.setImageResource(R.drawable.arrow_solid_down_white);
                List<Questionnaire.QuestionListItem> listItems = this.getDataProvider().questions;
                // A new body is inflated on every expansion, so the rows reflect the current
                // questions list; the previous body was already dropped by onClick.
                LinearLayout body = (LinearLayout) getInflater().inflate(R.layout.faq_control_body, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                for (Questionnaire.QuestionListItem item : listItems) {
                    LinearLayout linearLayout = (LinearLayout) getInflater().inflate(R.layout.faq_qa, null);
                    TextView question = (TextView) linearLayout.findViewById(R.id.faq_question_text);
                    TextView answer = (TextView) linearLayout.findViewById(R.id.faq_answer_text);
                    question.setText(item.question.toUpperCase());
                    // Answers are HTML; setLinkedText keeps their anchors while also linkifying
                    // plain URLs, emails and phone numbers.
                    setLinkedText(answer, Html.fromHtml(item.answer));
                    // The same params object is reused for every row and then for the body itself,
                    // so the body also gets the 20/5 left/top margins; with an empty questions
                    // list no margins are set and the body is added with no rows.
                    params.setMargins(20, 5, 0, 0);

                    body.addView(linearLayout, params);
                }
                setBody(body);
                addView(body, params);
                break;
            case 99:
                arrow.setImageResource(R.drawable.arrow_solid_right_white);
        }
    }

    public int getState() {
        return state;
    }

    public void onClick(View v) {
        expanded = !expanded;
        // Removing the body before setState means collapsing hides it, and re-expanding never
        // stacks two bodies.
        if (getBody() != null) {
            removeView(getBody());
        }

        if (expanded) {
            setState(100);
        } else {
            setState(99);
        }
    }

    public void setDataProvider(Questionnaire dataProvider) {
        this.dataProvider = dataProvider;
        View header = getInflater().inflate(R.layout.faq_control_header, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrow = (ImageView) header.findViewById(R.id.arrow_image);
        arrow.setImageResource(R.drawable.arrow_solid_right_white);
        TextView name = (TextView) header.findViewById(R.id.faq_title_text);
        name.setText(this.getDataProvider().name.toUpperCase());
        setHeader(header);
        addView(header, params);
        // The click listener goes on the header only, so taps on the answer rows do not toggle the
        // group.
        getHeader().setOnClickListener(this);

    }

    public void setBody(View body) {
        this.body = body;
    }

    private static void setLinkedText(TextView view, CharSequence html) {
        SpannableString text = new SpannableString(html);
        // Linkify.addLinks removes URLSpans already on the text, so the HTML anchors and their
        // ranges are recorded first and re-attached afterwards.
        URLSpan[] anchors = text.getSpans(0, text.length(), URLSpan.class);
        int[] starts = new int[anchors.length];
        int[] ends = new int[anchors.length];
        for (int i = 0; i < anchors.length; i++) {
            starts[i] = text.getSpanStart(anchors[i]);
            ends[i] = text.getSpanEnd(anchors[i]);
        }
        Linkify.addLinks(text, Linkify.ALL);
        for (int i = 0; i < anchors.length; i++) {
            text.setSpan(anchors[i], starts[i], ends[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        // LinkMovementMethod, which makes links clickable, is set only when at least one URLSpan
        // remains after both passes.
        if (text.getSpans(0, text.length(), URLSpan.class).length > 0) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
