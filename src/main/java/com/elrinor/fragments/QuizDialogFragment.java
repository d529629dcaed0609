/*
 * Shows the first quiz question for one place in a dialog and records the user's answer. The place
 * id goes from newInstance into the fragment arguments. onActivityCreated passes those arguments
 * to the loader manager, and onCreateLoader turns them into a query on the places provider.
 * onLoadFinished reads the place row's lock flag and quiz JSON, builds a radio button for each
 * answer, looks up any stored answer in the quiz provider, and wires the OK button to save the
 * choice and show whether it was right. Three sibling views, locked, content and empty, are
 * toggled so that at most one of them shows after each load.
 */
package com.elrinor.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.elrinor.QuizQuestion;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.providers.QuizContentProvider;

/**
 * Dialog fragment for quiz.
 */
public class QuizDialogFragment extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These views are set in onCreateView and read by the loader callbacks and the OK listener,
     * which is why the loader is started in onActivityCreated, after onCreateView has run.
     */
    private View root;
    private TextView question;
    private TextView message;
    private RadioGroup answers;
    private Button btnOK;


    /**
     * Stores the place id under the same extra key that onCreateLoader checks for. Keeping it in
     * the arguments bundle means the fragment still has the id when the system recreates it.
     */
    public static QuizDialogFragment newInstance(String placeId) {
        QuizDialogFragment f = new QuizDialogFragment();

        Bundle args = new Bundle();
        args.putString("com.elrinor.ivn.intent.EXTRA_PLACE_ID", placeId);
        f.setArguments(args);

        return f;
    }

    /**
     * Starts with only the empty placeholder shown, until onLoadFinished chooses between locked,
     * content and empty.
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
        // Loader id 0 is the only loader this fragment starts. Passing the arguments bundle is how
        // onCreateLoader gets the place id.
        super.onActivityCreated(savedInstanceState);
        // create loader to get quiz data from db
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    /**
     * Yields null when the arguments lack the place id. Otherwise it selects the place row through
     * a bound parameter: place id "7" gives the selection place_id = ? with the argument "7".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (args != null && args.containsKey("com.elrinor.ivn.intent.EXTRA_PLACE_ID")) {
            String placeId = args.getString("com.elrinor.ivn.intent.EXTRA_PLACE_ID");
            // onLoadFinished looks up is_locked and quiz by column name, so both must stay in this
            // projection.
            String[] projection = new String[] {
                    BaseColumns._ID,
                    "place_id",
                    "quiz",
                    "is_locked"
            };
            String where = "place_id = ?";
            Log.d(getTag(), "Making request to db for place " + placeId);
            loader = new CursorLoader(getActivity(), PlacesContentProvider.CONTENT_URI,
                    projection, where, new String[] { String.valueOf(placeId) }, null);
        } else {
            Log.d(getTag(), "No place id defined.");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // If data empty hide content
        if (!data.moveToFirst()) {
            Log.w(getTag(), "Empty cursor");
            root.findViewById(R.id.content).setVisibility(View.GONE);
        } else {
            // Declare
            Gson gson;
            QuizQuestion[] questions;

            // Check if quiz locked or not and set visibility
            boolean isLocked = (data.getInt(data.getColumnIndex("is_locked")) == 1);
            // Only the integer 1 counts as locked; any other value, such as 0 or 2, goes on to
            // show the quiz.
            if (isLocked) {
                root.findViewById(R.id.locked).setVisibility(View.VISIBLE);
                root.findViewById(R.id.content).setVisibility(View.GONE);
                root.findViewById(R.id.empty).setVisibility(View.GONE);
            }
            else {
                // The empty placeholder stays up while the JSON is parsed and the question is
                // built; a later branch swaps it for content.
                root.findViewById(R.id.locked).setVisibility(View.GONE);
                root.findViewById(R.id.content).setVisibility(View.GONE);
                root.findViewById(R.id.empty).setVisibility(View.VISIBLE);

                // Deserialize quiz JSON to collection
                String quiz = data.getString(data.getColumnIndex("quiz"));
                // The naming policy maps snake-case JSON keys onto camel-case fields, for example
                // question_text onto questionText and correct_answer_id onto correctAnswerId.
                gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                // A null quiz column and malformed JSON both leave questions null, which falls
                // through to the no-questions branch below.
                if (quiz != null) {
                    try {
                        questions = gson.fromJson(quiz, QuizQuestion[].class);
                    } catch (JsonSyntaxException e) {
                        questions = null;
                        e.printStackTrace();
                    }
                }
                else
                    questions = null;

                // Removes radio buttons left by an earlier delivery, because onLoadFinished can
                // run again for the same view when the loader redelivers.
                answers.removeAllViews();

                // Show first question if present
                if (questions != null && questions.length != 0) {
                    // Init
                    final QuizQuestion q = questions[0];
                    // Only questions[0] is displayed and answered; any later questions in the
                    // array are not used.
                    question.setText(q.questionText);

                    // Check is answered
                    String where = "quiz_id = ? AND question_id = ?";
                    String[] whereArgs = new String[] { String.valueOf(q.quizId), String.valueOf(q.questionId) };
                    // Looks up a saved answer for this quiz and question pair. If no row exists,
                    // isAnswered stays false and answerId stays null.
                    Cursor c = getActivity().getContentResolver().query(QuizContentProvider.CONTENT_URI, null, where, whereArgs, null);
                    boolean isAnswered = false;
                    String answerId = null;
                    if (c.moveToFirst()) {
                        isAnswered = c.getInt(c.getColumnIndex("is_answered")) == 1;
                        answerId = c.getString(c.getColumnIndex("answer_id"));
                    }
                    c.close();

                    answers.setEnabled(!isAnswered);
                    // OK is shown by default; the answered branch below hides it again when the
                    // stored answer is correct.
                    btnOK.setVisibility(View.VISIBLE);

                    // add answer variants
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    // Each button's id equals its index in q.answers, so the checked id read in
                    // onClick indexes straight back into the array: checking the third button
                    // yields id 2 and q.answers[2].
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
                            // An id of -1 means nothing is checked, so tapping OK with no
                            // selection does nothing.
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
                                // Tries an update first and inserts only when no row matched. A
                                // repeat answer therefore rewrites the saved row instead of adding
                                // a second one.
                                int updatedRows = getActivity().getContentResolver().update(QuizContentProvider.CONTENT_URI, values, where, whereArgs);
                                if (updatedRows == 0) {
                                    getActivity().getContentResolver().insert(QuizContentProvider.CONTENT_URI, values);
                                }
                                // The comparison ignores case, and a null answer id always counts
                                // as wrong.
                                boolean isCorrect = (answerId != null && answerId.equalsIgnoreCase(q.correctAnswerId));
                                message.setText(isCorrect ? R.string.label_answer_correct : R.string.label_answer_wrong);
                                message.setTextColor(isCorrect ? getResources().getColor(R.color.message_correct) : getResources().getColor(R.color.message_wrong));

                                // A correct answer hides and disables OK so it cannot be submitted
                                // again; a wrong answer leaves OK live for another try.
                                btnOK.setEnabled(!isCorrect);
                                btnOK.setVisibility(isCorrect ? View.GONE : View.VISIBLE);
                            }
                        }
                    });
                    // If answered show user choice
                    if (isAnswered) {
                        // Rebuilds the same feedback the listener would show, using the stored
                        // answer id instead of a fresh tap.
                        boolean isCorrect = answerId != null && answerId.equalsIgnoreCase(q.correctAnswerId);
                        message.setText(isCorrect ? R.string.label_answer_correct : R.string.label_answer_wrong);
                        message.setTextColor(isCorrect ? getResources().getColor(R.color.message_correct) : getResources().getColor(R.color.message_wrong));

                        btnOK.setEnabled(!isCorrect);
                        btnOK.setVisibility(isCorrect ? View.GONE : View.VISIBLE);
                        // Disable answers up to the chosen one and check it
                        for (int i = 0; i<q.answers.length; i++) {
                            // Walks the buttons in order, disabling each one until it reaches the
                            // stored answer, which it checks before stopping. With four answers
                            // and the stored one at index 2, buttons 0 to 2 are disabled, button 2
                            // is checked and button 3 stays enabled.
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
                        // An unanswered question starts with no selection and no message, which
                        // also clears feedback left by an earlier load.
                        message.setText("");
                    }
                    // Show quiz data
                    root.findViewById(R.id.content).setVisibility(View.VISIBLE);
                    // Content replaces the placeholder only after the question text and buttons
                    // are fully built.
                    root.findViewById(R.id.empty).setVisibility(View.GONE);
                } else {
                    Log.d(getTag(), "No quiz questions.");
                    // A quiz with no usable questions still shows the content area, with the
                    // empty-quiz label as its question, a blank answers label and OK hidden.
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
     * Hides all three sections when the loader's cursor is released.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        root.findViewById(R.id.content).setVisibility(View.GONE);
        root.findViewById(R.id.empty).setVisibility(View.GONE);
        root.findViewById(R.id.locked).setVisibility(View.GONE);
    }

}
