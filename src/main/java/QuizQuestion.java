/**
 * Plain data holder. The fields are public, so they can change without the setters.
 */
public class QuizQuestion {

    public String label;
    public String url;
    public String text;
    public String hint;
    public String summary;
    public char key;

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public String getSummary() {
        return summary;
    }

    public char getKey() {
        return key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setKey(char key) {
        this.key = key;
    }
}
