/**
 * A finished quiz kept offline until it can be uploaded: the number of right answers and the
 * time it took in ms (QuizStore stores them in that order).
 */
public class QuizResult {

    public int correctCount;
    /**
     * An int of ms holds at most about 24.8 days.
     */
    public int elapsedMillis;
}
