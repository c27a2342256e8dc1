/**
 * Turns an HttpRequest into an HttpResponse, with a reset hook.
 */
public interface ContentSource {
	public void reset();

	public HttpResponse resolve(HttpRequest request);
}
