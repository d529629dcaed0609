/*
 * Embeds the first quiz question for one place in a screen and records the user's answer, without
 * a dialog and without logging. newInstance puts the place id into the arguments, and
 * onActivityCreated hands those arguments to the loader manager. onCreateLoader queries the places
 * provider for that row, and onLoadFinished decides from its lock flag and quiz JSON which of the
 * locked, content and empty views to show. For an unlocked quiz it lists the answers as radio
 * buttons, restores any answer saved in the quiz provider, and lets the OK button store a new
 * choice and report whether it was correct.
 */
package com.elrinor.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.elrinor.QuizQuestion;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.providers.QuizContentProvider;

public class QuizFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These views are assigned in onCreateView; the loader callbacks and the OK click listener use
     * them afterwards, so the loader is started only once the view exists.
     */
    private View root;
    private TextView question;
    private TextView message;
    private RadioGroup answers;
    private Button btnOK;


    /**
     * Returns the fragment with the place id stored in its arguments under the key onCreateLoader
     * expects. The arguments stay with the fragment if the system recreates it.
     */
    public static Fragment newInstance(String placeId) {
        QuizFragment f = new QuizFragment();

        Bundle args = new Bundle();
        args.putString("com.elrinor.ivn.intent.EXTRA_PLACE_ID", placeId);
        f.setArguments(args);

        return f;
    }

    /**
     * Only the empty placeholder is visible until the first load result arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_quiz, container, false);
        question = (TextView) root.findViewById(R.id.question);
        message = (TextView) root.findViewById(R.id.message);
        answers = (RadioGroup) root.findViewById(R.id.answers);
        btnOK = (Button) root.findViewById(R.id.btn_ok);

        root.findViewById(R.id.locked).setVisibility(View.GONE);
        root.findViewById(R.id.content).setVisibility(View.GONE);
        root.findViewById(R.id.empty).setVisibility(View.VISIBLE);

        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A single loader with id 0 is started, carrying the arguments bundle so onCreateLoader
        // can read the place id.
        super.onActivityCreated(savedInstanceState);
        // create loader to get quiz data from db
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    /**
     * Yields null when no place id is in the arguments. Otherwise it builds a bound query on the
     * places provider: place id "12" becomes place_id = ? with the argument "12".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (args != null && args.containsKey("com.elrinor.ivn.intent.EXTRA_PLACE_ID")) {
            String placeId = args.getString("com.elrinor.ivn.intent.EXTRA_PLACE_ID");
            // is_locked and quiz are read by name in onLoadFinished, so they must remain in this
            // projection.
            String[] projection = new String[] {
                    BaseColumns._ID,
                    "place_id",
                    "quiz",
                    "is_locked"
            };
            String where = "place_id = ?";
            loader = new CursorLoader(getActivity(), PlacesContentProvider.CONTENT_URI,
                    projection, where, new String[] { String.valueOf(placeId) }, null);
        }
        return loader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // If data empty hide content
        if (!data.moveToFirst()) {
            // With no rows, only content is hidden; locked and empty are left as the previous load
            // set them.
            root.findViewById(R.id.content).setVisibility(View.GONE);
        } else {
            // Declare
            Gson gson;
            QuizQuestion[] questions;

            // Check if quiz locked or not and set visibility
            boolean isLocked = (data.getInt(data.getColumnIndex("is_locked")) == 1);
            // The lock test accepts only the value 1, so 0 or any other integer shows the quiz.
            if (isLocked) {
                root.findViewById(R.id.locked).setVisibility(View.VISIBLE);
                root.findViewById(R.id.content).setVisibility(View.GONE);
                root.findViewById(R.id.empty).setVisibility(View.GONE);
            }
            else {
                // The placeholder stays visible during parsing and is swapped for content once the
                // question is ready.
                root.findViewById(R.id.locked).setVisibility(View.GONE);
                root.findViewById(R.id.content).setVisibility(View.GONE);
                root.findViewById(R.id.empty).setVisibility(View.VISIBLE);

                // Deserialize quiz JSON to collection
                String quiz = data.getString(data.getColumnIndex("quiz"));
                // The underscore naming policy lets JSON keys like quiz_id and question_answer_id
                // fill the camel-case fields quizId and questionAnswerId.
                gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                // A null column or a syntax error in the JSON sets questions to null without
                // reporting it, which leads to the no-questions branch.
                if (quiz != null) {
                    try {
                        questions = gson.fromJson(quiz, QuizQuestion[].class);
                    } catch (JsonSyntaxException e) {
                        questions = null;
                    }
                }
                else
                    questions = null;

                // Clears buttons built by any earlier delivery so that answers from a previous
                // load are not duplicated.
                answers.removeAllViews();

                // Show first question if present
                if (questions != null && questions.length != 0) {
                    // Init question data
                    final QuizQuestion q = questions[0];
                    // Only the first question is shown; the rest of the array is ignored.
                    question.setText(q.questionText);

                    // Check is answered
                    String where = "quiz_id = ? AND question_id = ?";
                    String[] whereArgs = new String[] { String.valueOf(q.quizId), String.valueOf(q.questionId) };
                    // Fetches the saved answer row for this quiz and question. With no row, the
                    // question is treated as unanswered and answerId stays null.
                    Cursor c = getActivity().getContentResolver().query(QuizContentProvider.CONTENT_URI, null, where, whereArgs, null);
                    boolean isAnswered = false;
                    String answerId = null;
                    if (c.moveToFirst()) {
                        isAnswered = c.getInt(c.getColumnIndex("is_answered")) == 1;
                        answerId = c.getString(c.getColumnIndex("answer_id"));
                    }
                    c.close();

                    answers.setEnabled(!isAnswered);
                    btnOK.setVisibility(View.VISIBLE);

                    // add answer variants
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    // The button id is set to the answer's array index, so in onClick the checked
                    // id maps straight to q.answers: the first button has id 0 and selects
                    // q.answers[0].
                    for (int i=0; i<q.answers.length; i++) {
                        RadioButton answer = new RadioButton(getActivity());
                        answer.setLayoutParams(params);
                        answer.setText(q.answers[i].text);
                        answer.setId(i); // set answer id = its number in collection
                        answers.addView(answer);
                    }

                    // Set OK button listener (also after a restored wrong answer)
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getCheckedRadioButtonId returns -1 when nothing is selected, and
                            // then the tap is ignored.
                            if (answers.getCheckedRadioButtonId() != -1) {
                                final String answerId = q.answers[answers.getCheckedRadioButtonId()].questionAnswerId;
                                // Compare and verify the answer
                                ContentValues values = new ContentValues();
                                values.put("quiz_id", q.quizId);
                                values.put("question_id", q.questionId);
                                values.put("is_answered", true);
                                values.put("answer_id", answerId);
                                String where = "quiz_id = ? AND question_id = ?";
                                String[] whereArgs = new String[] { String.valueOf(q.quizId), String.valueOf(q.questionId) };
                                // Update runs first and an insert follows only if zero rows
                                // changed, so answering again replaces the saved row rather than
                                // adding another.
                                int updatedRows = getActivity().getContentResolver().update(QuizContentProvider.CONTENT_URI, values, where, whereArgs);
                                if (updatedRows == 0) {
                                    getActivity().getContentResolver().insert(QuizContentProvider.CONTENT_URI, values);
                                }
                                // Case is ignored when matching the correct answer id, and a null
                                // id is treated as wrong.
                                boolean isCorrect = (answerId != null && answerId.equalsIgnoreCase(q.correctAnswerId));
                                message.setText(isCorrect ? R.string.label_answer_correct : R.string.label_answer_wrong);
                                message.setTextColor(isCorrect ? getResources().getColor(R.color.message_correct) : getResources().getColor(R.color.message_wrong));

                                // After a correct answer OK disappears and is disabled; after a
                                // wrong one it stays available for a retry.
                                btnOK.setEnabled(!isCorrect);
                                btnOK.setVisibility(isCorrect ? View.GONE : View.VISIBLE);
                            }
                        }
                    });
                    // If answered show user choice
                    if (isAnswered) {
                        // Recomputes correctness from the stored answer id so the restored screen
                        // shows the same message and colour as a fresh answer.
                        boolean isCorrect = answerId != null && answerId.equalsIgnoreCase(q.correctAnswerId);
                        message.setText(isCorrect ? R.string.label_answer_correct : R.string.label_answer_wrong);
                        message.setTextColor(isCorrect ? getResources().getColor(R.color.message_correct) : getResources().getColor(R.color.message_wrong));

                        btnOK.setEnabled(!isCorrect);
                        btnOK.setVisibility(isCorrect ? View.GONE : View.VISIBLE);
                        // Disable answers up to the chosen one and check it
                        for (int i = 0; i<q.answers.length; i++) {
                            // Disables buttons in order until it reaches the stored answer, then
                            // checks that button and stops. With three answers and the stored one
                            // first, only button 0 is disabled and checked.
                            View a = answers.getChildAt(i);
                            if (a != null) a.setEnabled(false);

                            if (q.answers[i].questionAnswerId.equalsIgnoreCase(answerId)) {
                                answers.check(i);
                                break;
                            }
                        }
                        // If answer is correct disable all answers
                        if (isCorrect)
                            for (int i = 0; i < answers.getChildCount(); i++) answers.getChildAt(i).setEnabled(false);
                    } else {
                        // else clear the selection
                        answers.clearCheck();
                        // No saved answer means no selection and an empty message, overwriting any
                        // feedback from a previous load.
                        message.setText("");
                    }
                    // Show quiz data
                    root.findViewById(R.id.content).setVisibility(View.VISIBLE);
                    // Shows the question only after everything on it has been filled in.
                    root.findViewById(R.id.empty).setVisibility(View.GONE);
                } else {
                    // When there are no usable questions, the content area is still shown, with
                    // the empty-quiz label as its question, blank answer labels and no OK button.
                    question.setText(R.string.label_quiz_empty);
                    message.setText("");
                    ((TextView) root.findViewById(R.id.label_answers)).setText("");
                    btnOK.setVisibility(View.GONE);
                    root.findViewById(R.id.content).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.empty).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hides all three sections once the loader's cursor is released.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        root.findViewById(R.id.content).setVisibility(View.GONE);
        root.findViewById(R.id.empty).setVisibility(View.GONE);
        root.findViewById(R.id.locked).setVisibility(View.GONE);
    }
}
