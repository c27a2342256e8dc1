/**
 * Callbacks reporting a loaded scene, a ready scene, or an error code.
 */
public interface ResponseHandler {

	void onLoaded(Scene scene, String options);

	void onSceneReady(Scene scene, String options);

	void onErrorCode(int code, String options);

}
