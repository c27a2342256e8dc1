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
		while (store.getQuestionCount() > 0)
			store.loadQuestion();

		QuizQuestion q = new QuizQuestion();
		q.setSituation("Ball out?");
		q.setAnswerA("Throw-in");
		q.setAnswerB("Corner");
		q.setAnswerC("Goal kick");
		q.setExplanation("Last touched by the defence");
		q.setCorrectAnswer('B');
		store.saveQuestion(q);
		assertEquals(1, store.getQuestionCount());

		QuizQuestion back = store.loadQuestion();
		assertEquals(0, store.getQuestionCount());
		assertEquals("Ball out?", back.situation);
		assertEquals("Throw-in", back.answerA);
		assertEquals("Corner", back.answerB);
		assertEquals("Goal kick", back.answerC);
		assertEquals("Last touched by the defence", back.getExplanation());
		assertEquals('B', back.getCorrectAnswer());
	}

	@Test
	public void practiceCountAddsUpUntilTakenOut() {
		QuizStore store = QuizStore.getInstance();
		store.loadPracticeCount();

		store.incrementPracticeCount();
		assertEquals(2, store.incrementPracticeCount());
		assertEquals(2, store.loadPracticeCount());
		assertEquals(0, store.loadPracticeCount());
	}
}
