/**
 * Gives three text values: a title, a subtitle and a detail.
 */
public interface LabeledItem {

	public String getTitle();
	
	public String getSubtitle();
	
	public String getDetail();
}
