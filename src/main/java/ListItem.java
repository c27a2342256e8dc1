/*
 * A choice element that also carries an order, a name and a description, together with a factory
 * that builds one from StyledText. create picks a style by appearance mode, falls back to the
 * general list item style, and logs when even that one is missing. It then applies any colour,
 * alignment and font that the StyledText sets.
 */
import javax.microedition.lcdui.Image;

public class ListItem extends ChoiceElement {

    public int order;
    public String name;
    public String description;
    /**
     * Holds the constructor's complexWhenOpen argument.
     */
    public boolean selectable;

    public ListItem(String text, Image image, int order, int appearanceMode, String name, String description, Style style, boolean complexWhenOpen) {
        super(text, image, appearanceMode, style);
        this.order = order;
        this.name = name;
        this.description = description;
        this.selectable = complexWhenOpen;
    }

    public static ListItem create(StyledText text, int order, String name, String description, int appearanceMode, boolean complexWhenOpen) {
        Style style;
        // 1: exclusive list, 2: multiple-choice list
        switch (appearanceMode) {
            case 1:
                style = StyleRegistry.getStyle("listitemexclusivestyle");
                break;
            case 2:
                style = StyleRegistry.getStyle("listitemmultiplestyle");
                break;
            default:
                // Any other mode, for example 0, has no style of its own and goes straight to the
                // fallback below.
                style = null;
        }
        // Also reached when mode 1 or 2 has no registered style. If the fallback is missing as
        // well, the item is still built with a null style after the log.
        if (style == null) {
            style = StyleRegistry.getStyle("listitemstyle");
            if (style == null)
                Log.log("error", "com.service2media.m2active.ListItem", 42, "ListItemStyle not found!!");
        }
        // The image is always null; only the text is taken from StyledText before the overrides
        // below.
        ListItem item = new ListItem(text.text, null, order, appearanceMode, name, description, style, complexWhenOpen);
        // -1 and null mean "not set", so the style's own colour, alignment and font stay in effect.
        // color holds the colour and align the alignment (see Scene.parseText).
        if (text.color != -1)
            item.setTextColor(text.color);
        if (text.align != -1)
            item.setLayout(text.align);
        if (text.font != null)
            item.setFont(text.font);
        return item;
    }
}
