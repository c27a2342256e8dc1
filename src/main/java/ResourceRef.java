/**
 * Holder of a resource's name, path and version, set once in the constructor and only read
 * afterwards.
 */
public class ResourceRef {
	private String name;
	private String path;
	private int version;
	
	public ResourceRef(String n, String p, int v) {
		this.name = n;
		this.path = p;
		this.version = v;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}
	
	public int getVersion() {
		return version;
	}

}
