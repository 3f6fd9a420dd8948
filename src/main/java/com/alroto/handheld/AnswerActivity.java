/*
 * Shows one FAQ question and its answer, taken from a Questionnaire passed in the launching
 * intent. onCreate reads the question id and the parcelable, scans the questions for an id match
 * and fills the two text views. On a tablet in landscape it finishes right away.
 */
package com.alroto.handheld;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import app.login.BaseStarzActivity;
import app.account.Questionnaire;
import app.filterdrawer.ToolbarHelper;

/**
 * Activity with details of provided FAQ Item
 */
public class AnswerActivity extends BaseStarzActivity {

	public String questionId;
	public Questionnaire faqItem;
	public TextView questionView;
	public TextView answerView;

	@Override
	public ToolbarHelper createDialogHelper() {
		ToolbarHelper helper = new ToolbarHelper(this, true);
		helper.title = getString(R.string.faq).toUpperCase();
		return helper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (StarzApplication.redirectIfInvalidApp(this)) {
			return;
		}

		setContentView(R.layout.answer_activity);

		questionId = getIntent().getStringExtra("questionId");
		faqItem = getIntent().getParcelableExtra("faq_obj");
		questionView = (TextView)findViewById(R.id.question_txt);
		answerView = (TextView)findViewById(R.id.answer_txt);
		if (faqItem.questions != null) {
			for (Questionnaire.QuestionListItem question : faqItem.questions) {
				// The id match ignores case and the loop never breaks, so if several items match,
				// the last one's text stays; with no match both views keep their layout text.
				if (questionId.equalsIgnoreCase(question.questionId)) {
					questionView.setText(question.question);
					answerView.setText(question.answer);
				}
			}
		}

		// not shown on tablets in landscape
		if (AppUtils.isActivityLandscape(this) && AppUtils.isTabletDevice(this)) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar's home arrow acts as the back button.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
