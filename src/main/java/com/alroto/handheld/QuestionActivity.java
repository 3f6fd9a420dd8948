/*
 * Lists the FAQ questions from a Questionnaire passed in the "faq_obj" extra. Tapping a question
 * marks it as selected in the adapter and opens AnswerActivity with that question's id and the
 * whole questionnaire. On a landscape tablet the activity finishes right after setup, and the
 * toolbar home button acts as back.
 */
package com.alroto.handheld;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import app.account.Questionnaire;
import app.filterdrawer.ToolbarHelper;
import app.login.BaseStarzActivity;
import app.ui.QuestionAdapter;

import java.util.List;

public class QuestionActivity extends BaseStarzActivity implements AdapterView.OnItemClickListener
{
    public Questionnaire faq;
    public List<Questionnaire.QuestionListItem> questions;
    public QuestionAdapter adapter;
    public ListView questionsList;

    @Override
    public ToolbarHelper createDialogHelper()
    {
        ToolbarHelper helper = new ToolbarHelper(this, true);
        helper.title = getString(R.string.faq);

        return helper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (StarzApplication.redirectIfInvalidApp(this))
            return;

        setContentView(R.layout.question_activity);

        questionsList = (ListView) findViewById(R.id.questions_list);

        // Without the extra, questions stays null, so no adapter or click listener is set and the
        // list stays empty.
        faq = getIntent().getParcelableExtra("faq_obj");
        if (faq != null)
            questions = faq.questions;

        if (questionsList != null && questions != null)
        {
            adapter = new QuestionAdapter(this, faq.questions);
            questionsList.setAdapter(adapter);
            questionsList.setOnItemClickListener(this);
        }


        // This runs after setup, so on a landscape tablet the activity is built and then closed at
        // once.
        if (AppUtils.isActivityLandscape(this) && AppUtils.isTabletDevice(this))
            finish();

    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, int pos, long l)
    {
        if (questions != null)
        {
            // pos indexes the same faq.questions list the adapter was built from, so list rows and
            // items line up.
            final Questionnaire.QuestionListItem questionItem = questions.get(pos);
            if (questionItem != null)
            {
                String questionId = questionItem.questionId;
                // The selection is stored and the list is redrawn before AnswerActivity opens, so
                // the tapped row shows as selected on return.
                adapter.selectedQuestion = questionItem;
                adapter.notifyDataSetChanged();

                Intent intent = new Intent(this, AnswerActivity.class);

                intent.putExtra("questionId", questionId);
                intent.putExtra("faq_obj", faq);

                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // The toolbar home button is routed through the normal back handling.
        if (itemId == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }
}
