import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Inline component that shows the current date and time, formatted once when it is built, and lays
 * it out one line at a time from a queue of words.
 */
public class DateTextBlock extends Component {
  public String text; // the formatted date
  public int spacing;
  public Vector words; // the words and spaces not yet laid out
  public Bitmap font = null;

  public int align;
  // the date format pattern
  private String format;
  // the offset in seconds added to the current time
  private int offset = 0;
  private int flags = 0;
  private String monthNames[] = {
      "januari", "februari", "maart", "april", "mei",
      "juni", "juli", "augustus", "september", "oktober",
      "november", "december"
  };
  private String dayNames[] = {
      "Zaterdag", "Zondag", "Maandag", "Dinsdag", "Woensdag",
      "Donderdag", "Vrijdag"
      };


  public DateTextBlock(Hashtable attributes, String fontName, String format,
      int offset) {
    this.attributes = attributes;

    // Forces inline display so the date flows within the surrounding text.
    attributes.put("display", "inline");

    if (fontName != null) {
      font = Bitmap.load("/" + fontName + ".bmf");
    }

    this.format = format;
    this.offset = offset;

    // The text is fixed at construction; copies reuse it, so the shown time is not refreshed.
    text = formatDate();
    splitWords(text);
  }


  private DateTextBlock() {
  }


  // overridden
  public Component copy() {
    DateTextBlock newStaticText = new DateTextBlock();

    newStaticText.text = this.text;
    newStaticText.spacing = this.spacing;
    newStaticText.font = this.font;
    newStaticText.align = this.align;
    newStaticText.format = this.format;
    newStaticText.offset = this.offset;
    newStaticText.flags = this.flags;
    // The copy gets no words of its own here; disable() rebuilds them from text.
    newStaticText.disable();

    return newStaticText;
  }


  // splits the text into words, each followed by a separate space entry
  private void splitWords(String text) {
    // Example: "12 mei" gives ["12", " ", "mei"]. A trailing space gives a final " " entry, and
    // two spaces in a row give an empty word between them.
    this.words = new Vector();

    while (text.length() != 0) {
      int space = text.indexOf(' ');

      if (space != -1) {
        String word = text.substring(0, space);

        words.addElement(word);
        words.addElement(" ");

        text = text.substring(space + 1);
      } else {
        words.addElement(text);
        text = "";
      }
    }
  }


  // Lays out as many words as fit into the available width as one text line.
  // If words are left, this block is queued again.
  // Returns true if the line was full.
  public boolean handle(int availableWidth, int lineWidth,
      RichTextFlow flow) {
    this.enabled = true;

    boolean done = true;
    Font plainFont = Font.getDefaultFont();
    String buffer = null;

    // take words from the queue as long as the pixel width fits
    while (words.size() > 0) {
      String trialBuffer;

      // append to buffer for a new word
      if (buffer == null) {
        trialBuffer = (String) words.elementAt(0);
      } else {
        trialBuffer = buffer + (String) words.elementAt(0);
      }

      int pixelLength;
      if (font != null) {
        pixelLength = font.layout(trialBuffer).getMaxWidth();
      } else {
        pixelLength = plainFont.stringWidth(trialBuffer);
      }

      // a single word that does not fit into an empty line is taken anyway
      if ((buffer == null) && (availableWidth == lineWidth) &&
          (pixelLength > availableWidth)) {
        buffer = trialBuffer;

        words.removeElementAt(0);

        // done stays true on this path, so handle returns false even though the line is full.
        break;
      } else if (pixelLength > availableWidth) {
        done = false; // no more words will fit
        break;
      } else {
        // accept this buffer and continue with the next word
        buffer = trialBuffer;
        words.removeElementAt(0);
      }
    }

    if (buffer != null) {
      if (this.font != null) {
        ImageTextLayout textLayout = font.layout(buffer);
        flow.layoutBox(new TextLine(this, this, this.attributes,
                buffer, textLayout));
      } else {
        flow.layoutBox(new TextLine(this, this, this.attributes,
                buffer, plainFont));
      }
    }

    // if any words are left, requery later
    if (this.words.size() > 0) {
      // The flow calls handle again for the next line.
      flow.queueItem(this);
    }

    // True only when a word was left behind because it did not fit.
    return !done;
  }


  public void disable() {
    super.disable();

    // rebuild the word vector
    splitWords(text);
  }


  private String formatDate() {
    Date date = new Date();
    date.setTime(System.currentTimeMillis() + offset * 1000);

    java.util.Calendar cal = java.util.Calendar.getInstance();

    cal.setTime(date);

    StringBuffer text = new StringBuffer();

    // The format must not end in a lone '%': the i++ below would then index past the end and
    // throw.
    for (int i = 0; i < format.toCharArray().length; i++) {
      // output regular character
      if (format.toCharArray()[i] != '%') {
        text.append(format.toCharArray()[i]);
      }
      // otherwise honor the format character after the '%'
      else {
        i++;

        char prompt = format.toCharArray()[i];
        // A character after '%' that is not listed here is dropped together with the '%'.
        switch (prompt) {
          case '%':
            text.append('%');

            break;
          case 'd':
            text.append(cal.get(Calendar.DAY_OF_MONTH));

            break;
          case 'h':
            // The hour is not padded: with "%h:%M", 9:05 gives "9:05".
            text.append(cal.get(Calendar.HOUR_OF_DAY));

            break;
          case 'm':
            // Calendar.MONTH is zero-based, so January is index 0.
            text.append(monthNames[cal.get(Calendar.MONTH)]);

            break;
          case 'w':
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); % 7 turns Saturday into 0, which
            // is why dayNames starts with Zaterdag.
            text.append(dayNames[cal.get(Calendar.DAY_OF_WEEK) % 7]);

            break;
          case 'M':

            int mins = cal.get(Calendar.MINUTE);
            // minutes always have two digits
            if (mins < 10) {
              // Appends the digit "0", so 5 minutes prints as "05".
              text.append(0);
            }

            text.append(mins);

            break;
        }
      }
    }

    return text.toString();
  }


  public int getLength() {
    return 1;
  }


  public void clearAttributes() {
    super.clearAttributes();

    this.font = null;
    // words is null afterwards until disable() rebuilds it, so handle must not run in between.
    words.removeAllElements();
    words = null;
  }
}
