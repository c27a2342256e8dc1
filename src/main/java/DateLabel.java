/*
 * Shows the current time, shifted by a fixed number of seconds, as text built from a small format
 * language with Dutch month and day names. The constructor formats once, and animate formats again
 * on every tenth call, replacing the text only when it changed.
 */
import java.util.Calendar;
import java.util.Date;

public class DateLabel extends TextItem
{
	private String format;
	private int offsetSeconds = 0;
	private int tickCounter = 0;
	
	private String []monthNames = new String[] {"januari", "februari", "maart", "april", "mei", "juni", "juli",
			"augustus", "september", "oktober", "november", "december"};
	/**
	 * Indexed by Calendar.DAY_OF_WEEK modulo 7, so Sunday (1) gives Zondag and Saturday (7) wraps
	 * to index 0, Zaterdag.
	 */
	private String []dayNames = new String[] {"Zaterdag", "Zondag", "Maandag", "Dinsdag", "Woensdag", "Donderdag", "Vrijdag"};
	
	public DateLabel(String format, int offset, Style uiid)
	{
		super(null, format, uiid);
		this.format = format;
		this.offsetSeconds = offset;
		setText(formatDate());
	}
	
	public boolean animate()
	{
		boolean refresh = false;
		tickCounter++;
		tickCounter %= 10;
		if(tickCounter == 0)
		{
			String newText = formatDate();
			if(!newText.equals(getText()))
			{
				setText(newText);
				refresh = true;
			}
		}
		// Reports a change if the text was replaced or the parent animation asked for one.
		refresh |= super.animate();
		return refresh;
	}
	
	/**
	 * Each %x pair is replaced and other characters are copied. Minutes are padded to two digits,
	 * hours and days are not, and an unknown letter after % is dropped, so "%h:%M" at 9:05 gives
	 * "9:05".
	 */
	private String formatDate()
	{
		Date date = new Date();
		date.setTime(System.currentTimeMillis() + offsetSeconds * 1000);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		StringBuffer buf = new StringBuffer();
		char[] chs = format.toCharArray();
		for(int i = 0; i < chs.length; i++)
		{
			if(chs[i] == '%')
			{
				i++;
				switch (chs[i])
				{
					case 'M':		// minuten
						int min = c.get(Calendar.MINUTE);
						if(min < 10)
							buf.append(0);
						buf.append(min);
						break;
					case 'h':		// uren
						buf.append(c.get(Calendar.HOUR_OF_DAY));
						break;
					case 'd':		// maanddag
						buf.append(c.get(Calendar.DAY_OF_MONTH));
						break;
					case 'm':		// maand
						buf.append(monthNames[c.get(Calendar.MONTH)]);
						break;
					case 'w':		// weekdag
						buf.append(dayNames[c.get(Calendar.DAY_OF_WEEK) % 7]);
						break;
				}
			}
			else
			{
				buf.append(chs[i]);
			}
		}
		return buf.toString();
	}
}
