// Stand-in for a phone's security policy: MicroEmulator 2.0.4 answers MIDlet.checkPermission with -1
// ("unknown") for every permission and has no setting for it. Registered as a MicroEmulator extension
// in stubs/microemulator-config2.xml, it gives each permission named among its properties the answer
// given there (1 allowed, 0 denied), as a phone does for a trusted MIDlet the user has allowed.
import java.util.Iterator;
import java.util.Map;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplementationInitialization;

public class PhonePermissions implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		for (Iterator i = parameters.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String name = (String) e.getKey();
			// the host adds its own parameter emulatorID; permission names start with "javax."
			if (name.startsWith("javax.")) {
				MIDletSystemProperties.setPermission(name, Integer.parseInt((String) e.getValue()));
			}
		}
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}
