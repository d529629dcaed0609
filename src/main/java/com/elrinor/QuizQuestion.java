package com.elrinor;

/**
 * One quiz question of a place with its answer variants.
 */
public class QuizQuestion {
	public String quizId;
	public String questionId;
	public String questionText;
	public Answer[] answers;
	public String correctAnswerId;

	public static class Answer {
		public String questionAnswerId;
		public String text;
	}
}
