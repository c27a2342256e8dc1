import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML parser's exception, also thrown by the scenes for content they cannot use.
 */
public class ProcessException extends XmlPullParserException {

	/**
	 * Built from a message alone, with no cause attached.
	 */
	public ProcessException(String message) {
		super(message);
	}
}
