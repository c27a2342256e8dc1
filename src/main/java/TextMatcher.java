/**
 * Tests a string against pattern by the rule that mode selects.
 */
public class TextMatcher {

	public String pattern = "";
	
	private int mode = 5;
	
	public boolean matches(String str) {
		
		boolean matches = false;
		switch(getMode()) {
		// Mode 5 and mode 4 use the same word-prefix rule; words come from splitting on single
		// spaces.
		case 5:
			// check if any word in the item starts with pattern (case insensitive)
			String[] words =StringUtil.split(str.toLowerCase(),' ');
			for (int i = 0; !matches && i < words.length; i++) {
				if (words[i].startsWith(this.pattern.toLowerCase())) {
					matches = true;
				}
			}
			break;
		case 4:
			// check if any word in the item starts with pattern (case insensitive)
			words =StringUtil.split(str.toLowerCase(),' ');
			for (int i = 0; !matches && i < words.length; i++) {
				if (words[i].startsWith(this.pattern.toLowerCase())) {
					matches = true;
				}
			}
			break;
		case 0 :
			// check if the item contains pattern (case insensitive)
			matches = str.toLowerCase().indexOf(this.pattern.toLowerCase()) != -1;
			break;
			
		case 2 :
			// check if the item contains pattern (case sensitive)
			matches = str.indexOf(this.pattern) != -1;
			break;
			
		case 3 :
			// check if item starts with pattern (case sensitive)
			matches = str.startsWith(this.pattern);
			break;
			
		// Mode 1 and any unknown mode use a case-insensitive prefix match on the whole string.
		default:
			// check if item starts with pattern (case insensitive)
			matches = str.toLowerCase().startsWith(this.pattern.toLowerCase());
			break;
		}
		return matches;
	}

	public int getMode() {
		return this.mode;
	}
}
