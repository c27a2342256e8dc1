import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * kXML 2 pull parser as the scenes use it: parse errors come out as ProcessException.
 * Event codes: 1 end of document, 2 start tag, 3 end tag, 4 text.
 */
public class XmlReader extends KXmlParser {

	public void setInput(Reader reader) throws ProcessException {
		try {
			super.setInput(reader);
		} catch (XmlPullParserException e) {
			// Every parse error leaves as ProcessException, so callers catch only that and
			// IOException.
			throw failure(e);
		}
	}

	public void open(Reader reader) throws ProcessException {
		setInput(reader);
	}

	/** Reads the first event of the document (normally the root start tag). */
	public int start() throws ProcessException, IOException {
		// start, next and nextEvent all advance by one event.
		return next();
	}

	public int next() throws ProcessException, IOException {
		try {
			return super.next();
		} catch (XmlPullParserException e) {
			throw failure(e);
		}
	}

	public int nextEvent() throws ProcessException, IOException {
		return next();
	}

	public int getEventType() throws ProcessException {
		try {
			return super.getEventType();
		} catch (XmlPullParserException e) {
			throw failure(e);
		}
	}

	private static ProcessException failure(XmlPullParserException e) {
		// A ProcessException raised inside the parser passes through unchanged; any other keeps
		// only its message.
		return e instanceof ProcessException ? (ProcessException) e : new ProcessException(e.getMessage());
	}
}
