/**
 * A finished quiz kept offline until it can be uploaded: the number of right answers, the
 * time it took in ms and the mode it was played in, "play" or "compete" (QuizStore stores them in
 * that order).
 */
public class QuizResult {

    public int correctCount;
    public int elapsedMillis;
    public String mode;
}
