/**
 * State of the running timed quiz (play or compete): question number, right and wrong counts,
 * the elapsed time and the explanations logged for the right and the wrong answers.
 */
public class QuizProgress {

    public int questionNumber;
    public int rightCount;
    public int wrongCount;
    public long elapsedMillis;
    public StringBuffer correctLog = new StringBuffer();
    public StringBuffer wrongLog = new StringBuffer();

    /**
     * Starts a new quiz: counts, time and both logs are cleared.
     */
    public void reset() {
        questionNumber = 0;
        rightCount = 0;
        wrongCount = 0;
        elapsedMillis = 0;
        // setLength(0) empties the same buffers, so references to the logs held elsewhere stay
        // valid.
        correctLog.setLength(0);
        wrongLog.setLength(0);
    }
}
