/*
 * An LCDUI Command that carries extra menu data: display text, an id, flags (selectable,
 * read-only, primary, back, exit, auto-close, repeat), a child Vector and a style key resolved
 * through StyleRegistry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;

public class ContentCommand extends Command {
	public byte kind;
	public boolean primary;
	public boolean backward;
	public boolean exit;
	public boolean repeatable;
	private String text;
	private boolean selectable;
	private boolean readonly;
	private String label;
	private boolean autoClose=false;
	private String resourceKey;
	private Vector children=null;

	
	public ContentCommand(String label, int type, int prio, String text,
			boolean selectable, String id, byte kind, boolean primary, boolean back,
			boolean exit, boolean close, boolean readonly, boolean repeat, String res, Vector setSource) {
		super(label, type, prio);
		this.text=text;
		this.selectable=selectable;
		// The id parameter is stored in the field named label and returned by getId; the label
		// argument goes only to the superclass.
		this.label=id;
		this.kind=kind;
		this.primary=primary;
		this.backward=back;
		this.exit=exit;
		this.autoClose=close;
		this.readonly=readonly;
		this.resourceKey=res;
		this.children=setSource;
		this.repeatable=repeat;
	}
	
	public String getText() {
		return text;
	}
	
	public boolean isSelectable() {
		return selectable;
	}
	
	public boolean isReadonly() {
		return readonly;
	}

	public String getId() {
		return label;
	}
	
	public boolean isExit() {
		return exit;
	}

	public boolean isAutoClose() {
		return this.autoClose;
	}
	
	public Vector getChildren() {
		return children;
	}
	
	/**
	 * Looks up the style named by the resource key, or returns null when no key was given.
	 */
	public Style resolveResource() {

		if( resourceKey!=null) {
			return StyleRegistry.getStyle( resourceKey );
		}
		
		return null;
	}

}
