/*
 * Holds one HTTP response as a status code, a header table and body bytes with a separately given
 * length, or else only an error flag value.
 */
import java.util.Hashtable;

public class HttpResponse {
    public int statusCode;
    public Hashtable headers = null;
    public byte[] body;
    public int length = 0;

    /**
	 * 	error flags, 0 -- everything fine ...
	 */

    public int flags = 0;

    public HttpResponse(int _statusCode, Hashtable _headers, byte[] _body, int _length) {
        this.statusCode = _statusCode;
        this.headers = _headers;
        this.body = _body;
        this.length = _length;
    }

    /**
     * Sets only flags, so statusCode and length stay 0 and headers and body stay null.
     */
    public HttpResponse(int _flags) {
        this.flags = _flags;
    }
}
