/**
 * Holds one smiley's code text and its full image URL; SmileyPicker builds these while parsing its
 * smiley resource and turns them into grid images.
 */
public class SmileyEntry {
   
   private final SmileyPicker picker;
   
   public String code;
   public String url;
   
   public SmileyEntry(SmileyPicker picker, String code, String url) {
      this.picker = picker;
      
      this.code = code;
      this.url = url;
   }
}
