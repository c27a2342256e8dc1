/**
 * Told the outcome of a FileBrowser: the path of the chosen file, or that the browser was
 * cancelled.
 */
public interface FileListener {
	public void onSelected(String path);

	public void onCancelled();
}
