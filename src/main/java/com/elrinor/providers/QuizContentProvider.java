package com.elrinor.providers;

import android.net.Uri;

/**
 * The quiz answers, one row per quiz and question.
 */
public class QuizContentProvider extends TableContentProvider
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.elrinor.ivn.provider.quiz/quiz");

	public QuizContentProvider()
	{
		super(CONTENT_URI, "quiz.db", "quiz_table", "quiz_id TEXT, question_id TEXT, is_answered BOOLEAN, answer_id TEXT");
	}
}
