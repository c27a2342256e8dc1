import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The quiz pages as SceneLoader gets them for prj:// URLs: QuizScene.route on the bundled
 * templates and the questions and results in QuizStore (offline, so nothing is posted).
 */
public class QuizRouteTest {
	@BeforeClass
	public static void host() {
		MidpHost.app();
	}

	@Before
	public void emptyStores() {
		emptyQuizStore();
		// Offline mode keeps QuizScene from posting anything.
		QuizScene.offlineMode = true;
	}

	/** Empties the quiz's stores of questions and results (QuizStoreTest uses it too). */
	static void emptyQuizStore() {
		QuizStore store = QuizStore.getInstance();
		// Each loadQuestion takes one question out of the store, and that is what ends the loop.
		while (store.getQuestionCount() > 0)
			store.loadQuestion();
		while (store.getResultCount() > 0)
			store.loadResult();
	}

	/** Stores n questions: "Situation i &amp; more", answers Goal, Corner, Throw-in, "Because i", A right. */
	static void storeQuestions(int n) {
		for (int i = 1; i <= n; i++) {
			QuizQuestion q = new QuizQuestion();
			// The "&" checks that the text reaches the page unescaped.
			q.setSituation("Situation " + i + " & more");
			q.setAnswerA("Goal");
			q.setAnswerB("Corner");
			q.setAnswerC("Throw-in");
			q.setExplanation("Because " + i);
			q.setCorrectAnswer('A');
			QuizStore.getInstance().saveQuestion(q);
		}
	}

	/** The texts of the page's items, each followed by "|". */
	private static String page(String target) throws Exception {
		Scene scene = QuizScene.route(target, null, null);
		assertTrue(scene instanceof QuizScene);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < ((MixScene) scene).items.size(); i++) {
			Object item = ((ItemEntry) ((MixScene) scene).items.elementAt(i)).item;
			if (item instanceof TextItem)
				b.append(((TextItem) item).getText()).append('|');
		}
		return b.toString();
	}

	@Test
	public void practiceShowsAStoredQuestionAndJudgesTheAnswer() throws Exception {
		storeQuestions(1);

		String question = page("quiz/practice");
		assertTrue(question, question.startsWith("Situation 1 & more|A: Goal|B: Corner|C: Throw-in|"));
		// Showing a practice question takes it out of the store.
		assertEquals(0, QuizStore.getInstance().getQuestionCount());

		// The answer pages judge the question shown last, whose right answer is A.
		assertTrue(page("quiz/answer/practiceA").startsWith("CORRECT|Situation 1 & more|Answer A: Goal|Because 1|"));
		assertTrue(page("quiz/answer/practiceC").startsWith("INCORRECT|"));
	}

	@Test
	public void emptyStoreShowsNoQuestionsOnlineAndOffline() throws Exception {
		assertTrue(page("quiz/practice").startsWith("There are no quiz questions"));
		QuizScene.offlineMode = false;
		// Restored in finally so the other tests run with the flag off.
		QuizScene.onlineFlag = true;
		try {
			assertTrue(page("quiz/practice").startsWith("There are no quiz questions"));
			assertTrue(page("quiz/playnew").startsWith("There are no quiz questions"));
			assertTrue(page("quiz/compete").startsWith("There are no quiz questions"));
		} finally {
			QuizScene.onlineFlag = false;
		}
	}

	@Test
	public void playCountsNineAnswersAndStoresOneResult() throws Exception {
		storeQuestions(9);

		assertTrue(page("quiz/playnew").startsWith("Situation "));
		// Answers 2 to 5 are A (right), 6 to 8 are B (wrong); with the first answer and the last B
		// this gives 5 right and 4 wrong.
		for (int i = 1; i < 9; i++)
			page(i <= 5 ? "quiz/play/A" : "quiz/play/B");
		// the last answer with an empty store still shows the results
		String results = page("quiz/play/B");
		assertTrue(results, results.indexOf("Correct answers: 5|Incorrect answers: 4|") != -1);
		// The wrong-answers page lists question 9 of 9.
		assertTrue(page("quiz/playwrong").indexOf("* Question 9/9\nSituation ") != -1);
		// back from the explanations: the same results, not saved again
		assertEquals(results, page("quiz/play"));
		// Going back to the results did not store a second result.
		assertEquals(1, QuizStore.getInstance().getResultCount());
	}
}
