/*
 * Loads an edition's product class by name and builds a front end for it by calling its three
 * private build steps on the event thread, in the order settings, backend, GUI. field reads
 * private fields so that tests can reach the parts the front end keeps to itself.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The editions' own descriptors, and a front end built as the registration check's callback builds
 * it (settings, backend, then the GUI), since the check itself cannot be passed here.
 */
final class Editions {
	static final String MASTER = "uk.co.norrotec.modmaster.ModMaster$ModMasterProduct";
	static final String SLAVE = "uk.co.norrotec.modslave.ModSlave$ModSlaveProduct";
	static final String TESTER = "uk.co.norrotec.modbustester.ModbusTester$ModbusTesterProduct";

	private Editions() {
	}

	static Product product(String descriptor) throws Exception {
		// The descriptors are binary names of nested classes, so the no-argument constructor is
		// looked up as declared and then opened. An edition that is not on the class path fails
		// here with ClassNotFoundException.
		Constructor<?> constructor = Class.forName(descriptor).getDeclaredConstructor();
		constructor.setAccessible(true);
		return (Product) constructor.newInstance();
	}

	static FrontendR frontend(String descriptor) throws Exception {
		return build(new FrontendR(product(descriptor)));
	}

	static <F extends Frontend> F build(final F frontend) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					for (String step : new String[] { "buildSettings", "buildBackend", "buildGui" }) {
						// getDeclaredMethod finds only methods declared by the front end's own
						// runtime class, not inherited ones. Any failure is wrapped so that
						// invokeAndWait hands it back to the caller as an
						// InvocationTargetException.
						Method method = frontend.getClass().getDeclaredMethod(step);
						method.setAccessible(true);
						method.invoke(frontend);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return frontend;
	}

	static Object field(Object owner, String name) throws Exception {
		// As with the step lookup, only fields declared by the owner's own class are found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
