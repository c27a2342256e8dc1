// Stand-in for a phone's SMS sending (the "sms://" connection of JSR-120), which MicroEmulator 2.0.4
// does not have. MicroEmulator's Connector opens a URL "X://..." through the class
// org.microemu.cldc.X.Connection, so Connector.open("sms://+31600000000[:port]") arrives here. Each
// sent text message is appended as one line "address<TAB>port<TAB>text" (port empty for a plain SMS;
// newlines in the text written as \n) to the record file: the system property sms.log, by default
// target/sms-sent.txt under the working directory.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private String address;
	private String port;
	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		if (!name.startsWith("sms://")) {
			throw new IOException("Invalid protocol " + name);
		}
		String target = name.substring("sms://".length());
		Connection c = new Connection();
		int colon = target.indexOf(':');
		c.address = colon < 0 ? target : target.substring(0, colon);
		c.port = colon < 0 ? "" : target.substring(colon + 1);
		return c;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("unsupported message type " + type);
		}
		return new Text();
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		if (address.length() == 0) {
			// "sms://:port" is a server connection (push registration): it receives, it cannot send.
			throw new IOException("no address to send to");
		}
		String text = ((Text) msg).text;
		StringBuffer line = new StringBuffer();
		// This stub sends to the connection's address, unlike JSR-120, which sends to the address
		// set on the message.
		line.append(address).append('\t').append(port).append('\t');
		for (int i = 0; text != null && i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				line.append("\\n");
			} else if (ch == '\\') {
				line.append("\\\\");
			} else if (ch != '\r') {
				line.append(ch);
			}
		}
		line.append('\n');
		synchronized (Connection.class) {
			Writer w = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.log",
					"target/sms-sent.txt"), true), "UTF-8");
			try {
				w.write(line.toString());
			} finally {
				w.close();
			}
		}
	}

	public void close() {
		closed = true;
	}

	/** A text message: the payload given by setPayloadText. */
	static class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
