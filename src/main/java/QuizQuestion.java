/**
 * A plain holder for one quiz question: a situation, three answer texts, an explanation and the
 * letter of the correct answer, read and written through public fields or matching accessors.
 */
public class QuizQuestion {

    /**
     * The fields are public, so code can set them directly without going through the setters.
     */
    public String situation;
    public String answerA;
    public String answerB;
    public String answerC;
    public String explanation;
    /**
     * Stored as a single char; nothing here checks it against the three answers.
     */
    public char correctAnswer;

    public String getSituation() {
        return situation;
    }

    public String getAnswerA() {
        return answerA;
    }

    public String getAnswerB() {
        return answerB;
    }

    public String getAnswerC() {
        return answerC;
    }

    public String getExplanation() {
        return explanation;
    }

    public char getCorrectAnswer() {
        return correctAnswer;
    }

    public void setSituation(String situation) {
        this.situation = situation;
    }

    public void setAnswerA(String answerA) {
        this.answerA = answerA;
    }

    public void setAnswerB(String answerB) {
        this.answerB = answerB;
    }

    public void setAnswerC(String answerC) {
        this.answerC = answerC;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setCorrectAnswer(char correctAnswer) {
        this.correctAnswer = correctAnswer;
    }
}
