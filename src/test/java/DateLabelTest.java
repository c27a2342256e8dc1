/*
 * Checks DateLabel's %h, %M, %d and %m codes against a Calendar shifted by the same one-hour
 * offset.
 */
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clock label formats the current time shifted by its offset.
 */
public class DateLabelTest {
	/**
	 * Month names indexed by Calendar.MONTH, which counts January as 0.
	 */
	private static final String[] MONTHS = { "januari", "februari", "maart", "april", "mei", "juni", "juli",
			"augustus", "september", "oktober", "november", "december" };

	@BeforeClass
	public static void host() {
		MidpHost.start();
	}

	private static Calendar at(long offsetSeconds) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(System.currentTimeMillis() + offsetSeconds * 1000L));
		return c;
	}

	@Test
	public void formatsHoursMinutesDayAndMonth() {
		Calendar c = at(3600);
		DateLabel label = new DateLabel("%h:%M %d %m", 3600, null);
		// Minutes are padded to two digits but hour and day are not, so 9:05 on 3 March expects
		// "9:05 3 maart".
		String m = c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : "" + c.get(Calendar.MINUTE);
		assertEquals(c.get(Calendar.HOUR_OF_DAY) + ":" + m + " " + c.get(Calendar.DAY_OF_MONTH) + " "
				+ MONTHS[c.get(Calendar.MONTH)], label.getText());
	}
}
