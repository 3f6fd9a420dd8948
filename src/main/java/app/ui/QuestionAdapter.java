/*
 * Feeds a list of questionnaire questions to a list view, showing each as a title and giving the
 * one equal to selectedQuestion a different color. Callers set selectedQuestion directly, and rows
 * only recolor when getView runs again.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lionsgate.norvefen.R;

import app.account.Questionnaire;

import java.util.List;

public class QuestionAdapter extends BaseAdapter {
  public Context context;
  public List<Questionnaire.QuestionListItem> questions;
  /**
   * Null means no row is highlighted, since no list item equals null.
   */
  public Questionnaire.QuestionListItem selectedQuestion;

  public QuestionAdapter(Context context, List<Questionnaire.QuestionListItem> questions) {
    this.context = context;
    this.questions = questions;
  }

  @Override
  public int getCount() {
    return questions.size();
  }

  @Override
  public Object getItem(int position) {
    return questions.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an id follows its slot rather than its question when the
    // list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(context);
    Questionnaire.QuestionListItem item = questions.get(position);
    // Views may be recycled from other rows, so the text and color below are always set to
    // overwrite the previous row's state.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.questions_list_item, null);
    }
    TextView questionTitle = (TextView) convertView.findViewById(R.id.question_title);
    questionTitle.setText(item.question);


    if (questions.get(position).equals(selectedQuestion)) {
      questionTitle.setTextColor(context.getResources().getColor(R.color.color06));
    } else {
      questionTitle.setTextColor(context.getResources().getColor(R.color.color04));
    }

    return convertView;
  }
}
