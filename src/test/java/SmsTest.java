import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * prj://sendsms as a posted form reaches it: a text message through SmsTask to the sms:// stand-in,
 * which records "address, port, text"; 5000 is the default port and is left out of the address.
 */
public class SmsTest {
	@ClassRule
	public static final MidpHost.Content content = new MidpHost.Content();

	@Test
	public void thePortIsInTheAddressUnlessItIsTheDefault() throws Exception {
		File log = File.createTempFile("sms", ".txt");
		// sms.log names the file each sent message is recorded in, one line per message.
		System.setProperty("sms.log", log.getPath());
		Hashtable params = new Hashtable();
		params.put("SMSsend-body", "Hi");
		QuizScene.route("sendsms/+31600000000", null, params);
		M2Active.getInstance().sendSmsWithPort("+31600000001", "On a port", "/smssent.xml", "/smserror.xml", 5001);
		long end = System.currentTimeMillis() + 10000;
		// Sending runs apart from this thread, so the log is polled until both lines are there or
		// ten seconds pass.
		while (Files.readAllLines(log.toPath()).size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The first message went to the default port, so its port field between the tabs is empty.
		assertEquals("[+31600000000\t\tHi, +31600000001\t5001\tOn a port]", Files.readAllLines(log.toPath()).toString());
	}
}
