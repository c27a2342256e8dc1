/**
 * A part of a form that the live filter of an input field can be applied to.
 */
public interface Focusable {

    /** Applies the matcher; true when something matched. */
    boolean accept(TextMatcher matcher);
}
