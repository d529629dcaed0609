/*
 * Exercises the quiz dialog that the route details menu opens. openDetails syncs routes, opens
 * route "1" and pages to a place; openQuiz shows the dialog and waits for its loading view to
 * hide; answer clicks a choice and then OK. Each answer is checked two ways: against rows in the
 * quiz provider, read back as quiz/question=answer strings, and against the verdict text, its
 * colour and the OK button. The tests also check how a wrong answer is restored after the dialog
 * is closed and reopened. The last case covers the empty, locked and unparseable quiz displays.
 */
package com.elrinor.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elrinor.Host;
import com.elrinor.activities.RouteDetailsActivity;
import com.elrinor.activities.RoutesActivity;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.providers.QuizContentProvider;
import com.elrinor.services.FakeNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizDialogFragmentTest {
	/**
	 * Set by openDetails, which every test calls first; the other helpers read these fields and
	 * would throw NullPointerException without it.
	 */
	private RouteDetailsActivity mActivity;
	private ViewPager mPager;

	private void openDetails(int page) throws Exception {
		Host.startServer();
		// Building the routes activity and running its queued services stores the routes and their
		// places before details for route "1" open.
		Robolectric.buildActivity(RoutesActivity.class).setup();
		Host.runServices();
		mActivity = Robolectric.buildActivity(RouteDetailsActivity.class, new Intent()
				.putExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID", "1")).setup().get();
		mPager = (ViewPager) mActivity.findViewById(R.id.pager);
		// The pager's adapter appears asynchronously once places load, and a page set before then
		// would have nothing to select.
		Host.waitFor(() -> mPager.getAdapter() != null);
		mPager.setCurrentItem(page, false);
		Host.idle();
		Host.runServices(FakeNotificationService.class);
	}

	private View openQuiz() throws Exception {
		shadowOf(mActivity).clickMenuItem(R.id.action_quiz);
		Host.idle();
		// The lookup depends on the activity adding the dialog under the tag "fragment_quiz".
		final QuizDialogFragment f = (QuizDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("fragment_quiz");
		// The dialog's empty view hiding marks the quiz as loaded; returning earlier would let
		// callers assert against the loading state.
		Host.waitFor(() -> f.getView().findViewById(R.id.empty).getVisibility() == View.GONE);
		return f.getView();
	}

	private void close() {
		((QuizDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("fragment_quiz")).dismiss();
		Host.idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * A negative index clicks OK with nothing chosen, and the first test expects that to store no
	 * row.
	 */
	private static void answer(View root, int i) {
		if (i >= 0) ((RadioGroup) root.findViewById(R.id.answers)).getChildAt(i).performClick();
		root.findViewById(R.id.btn_ok).performClick();
	}

	private String[] stored() {
		final Cursor c = mActivity.getContentResolver().query(QuizContentProvider.CONTENT_URI, null, null, null, null);
		final String[] rows = new String[c.getCount()];
		// Rows come back in the provider's default order, each as quiz_id/question_id=answer_id,
		// so quiz 1, question 11, answer b reads "1/11=b".
		for (int i = 0; c.moveToNext(); i++)
			rows[i] = c.getString(c.getColumnIndex("quiz_id")) + "/" + c.getString(c.getColumnIndex("question_id")) + "=" + c.getString(c.getColumnIndex("answer_id"));
		c.close();
		return rows;
	}

	@Test
	public void quizFromDetailsMenuStoresCorrectAnswer() throws Exception {
		openDetails(0);
		final View root = openQuiz();
		assertEquals(View.VISIBLE, root.findViewById(R.id.content).getVisibility());
		assertEquals("When does the clock tower strike?", text(root, R.id.question));
		final RadioGroup answers = (RadioGroup) root.findViewById(R.id.answers);
		assertEquals(3, answers.getChildCount());
		answer(root, -1);
		assertEquals(0, stored().length);
		// Index 0 stores a, 1 stores b and 2 stores c across these tests, so the radio buttons are
		// in answer order.
		answer(root, 1);
		assertEquals(mActivity.getString(R.string.label_answer_correct), text(root, R.id.message));
		// A correct answer hides OK, so no further answer can be sent from this dialog.
		assertEquals(View.GONE, root.findViewById(R.id.btn_ok).getVisibility());
		assertArrayEquals(new String[] { "1/11=b" }, stored());
	}

	/**
	 * A wrong verdict leaves OK visible for another try and a right one hides it; the message
	 * colour must match the colour resource for that verdict.
	 */
	private void assertVerdict(View root, boolean correct) {
		final TextView message = (TextView) root.findViewById(R.id.message);
		assertEquals(mActivity.getString(correct ? R.string.label_answer_correct : R.string.label_answer_wrong), message.getText().toString());
		assertEquals(mActivity.getResources().getColor(correct ? R.color.message_correct : R.color.message_wrong), message.getCurrentTextColor());
		assertEquals(correct ? View.GONE : View.VISIBLE, root.findViewById(R.id.btn_ok).getVisibility());
	}

	/**
	 * checked is compared with getCheckedRadioButtonId, so the answer buttons' view ids are
	 * expected to equal their indices: 0 after choosing the first, 1 after the second.
	 */
	private static void assertRestored(View root, int checked, boolean... enabled) {
		final RadioGroup answers = (RadioGroup) root.findViewById(R.id.answers);
		assertEquals(checked, answers.getCheckedRadioButtonId());
		for (int i = 0; i < enabled.length; i++) assertEquals(enabled[i], answers.getChildAt(i).isEnabled());
	}

	@Test
	public void wrongAnswerRetriesReplaceAndRestore() throws Exception {
		openDetails(0);
		View root = openQuiz();
		answer(root, 0);
		assertVerdict(root, false);
		assertArrayEquals(new String[] { "1/11=a" }, stored());
		close();
		root = openQuiz();
		assertVerdict(root, false);
		// After reopening, the wrong pick a is still checked and disabled, while b and c can still
		// be chosen.
		assertRestored(root, 0, false, true, true);
		answer(root, 2);
		// Only one row is kept per question: each new answer replaces the last, so c overwrites a
		// and then b overwrites c.
		assertArrayEquals(new String[] { "1/11=c" }, stored());
		answer(root, 1);
		assertVerdict(root, true);
		assertArrayEquals(new String[] { "1/11=b" }, stored());
		close();
		root = openQuiz();
		assertVerdict(root, true);
		// Once the right answer is stored, every choice is disabled when the dialog reopens.
		assertRestored(root, 1, false, false, false);
	}

	@Test
	public void plainQuizFragmentTakesANewAnswerAfterARestoredWrongOne() throws Exception {
		openDetails(0);
		answer(openQuiz(), 0);
		// A plain QuizFragment for place "101" is added next to the dialog; it loads the stored
		// wrong answer a yet must still accept c and replace the row.
		final QuizFragment plain = (QuizFragment) QuizFragment.newInstance("101");
		mActivity.getSupportFragmentManager().beginTransaction().add(plain, "plain").commit();
		Host.waitFor(() -> plain.getView() != null && plain.getView().findViewById(R.id.empty).getVisibility() == View.GONE);
		answer(plain.getView(), 2);
		assertArrayEquals(new String[] { "1/11=c" }, stored());
	}

	@Test
	public void lockedEmptyAndMalformedQuizzes() throws Exception {
		// The test expects page 2 of route 1 to hold a quiz with no questions and page 1 a place
		// that is still locked.
		openDetails(2);
		View root = openQuiz();
		assertEquals(mActivity.getString(R.string.label_quiz_empty), text(root, R.id.question));
		assertEquals(View.GONE, root.findViewById(R.id.btn_ok).getVisibility());
		close();
		mPager.setCurrentItem(1, false);
		root = openQuiz();
		assertEquals(View.VISIBLE, root.findViewById(R.id.locked).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.content).getVisibility());
		close();
		// Unparseable text written into place 101's quiz column must make the dialog show the
		// empty label rather than fail; update returning 1 confirms the row was changed.
		final ContentValues bad = new ContentValues();
		bad.put("quiz", "{bad");
		assertEquals(1, mActivity.getContentResolver().update(PlacesContentProvider.CONTENT_URI, bad, "place_id = ?", new String[] { "101" }));
		mPager.setCurrentItem(0, false);
		root = openQuiz();
		assertEquals(mActivity.getString(R.string.label_quiz_empty), text(root, R.id.question));
		assertEquals(View.GONE, root.findViewById(R.id.btn_ok).getVisibility());
	}
}
