/*
 * Checks that QuizStore returns a stored question with every field intact and removes it when it
 * is loaded, and that the practice count adds up across increments.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * QuizStore keeps questions and offline results in record stores; what is stored must come back
 * under the same names.
 */
public class QuizStoreTest {
	@BeforeClass
	public static void host() {
		MidpHost.start();
	}

	@Test
	public void storedQuestionIsPoppedWithAllItsParts() {
		QuizStore store = QuizStore.getInstance();
		// Emptying first means the count of 1 and the popped question come only from this test.
		QuizRouteTest.emptyQuizStore();
		QuizRouteTest.storeQuestions(1);
		assertEquals(1, store.getQuestionCount());

		QuizQuestion back = store.loadQuestion();
		assertEquals(0, store.getQuestionCount());
		assertEquals("Situation 1 & more", back.situation);
		assertEquals("Goal", back.answerA);
		assertEquals("Corner", back.answerB);
		assertEquals("Throw-in", back.answerC);
		assertEquals("Because 1", back.getExplanation());
		assertEquals('A', back.getCorrectAnswer());
	}

	@Test
	public void practiceCountAddsUpUntilTakenOut() {
		QuizStore store = QuizStore.getInstance();
		// Loading the count first takes out whatever earlier runs left, so the two increments give
		// 1 and then 2.
		store.loadPracticeCount();

		store.incrementPracticeCount();
		assertEquals(2, store.incrementPracticeCount());
		assertEquals(2, store.loadPracticeCount());
		// Loading returns the count and takes it out: 2 on the first call, then 0.
		assertEquals(0, store.loadPracticeCount());
	}
}
