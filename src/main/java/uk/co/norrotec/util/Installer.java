/*
 * Starts a program's main class through a given class loader, so that the classes it loads come
 * from that loader rather than from the system class loader.
 */
package uk.co.norrotec.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static methods for starting a program through a class loader.
 */
public class Installer
{
	private Installer()
	{
	}

	/**
	 * Load a class through a loader and call its static main method. The
	 * loader becomes the current thread's context class loader first.
	 * 
	 * @param loader
	 *            Class loader to load the class through
	 * @param className
	 *            Fully qualified name of the class holding main
	 * @param args
	 *            Command line arguments passed to main
	 */
	public static void runMain(JarLoader loader, String className,
			String[] args)
	{
		try
		{
			Class<?> mainClass = Class.forName(className, true, loader);
			Method main = mainClass.getMethod("main", String[].class);
			Thread.currentThread().setContextClassLoader(loader);
			main.invoke(null, (Object) args);
		}
		catch (InvocationTargetException e)
		{
			// An exception thrown by main itself is passed on unwrapped.
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw new RuntimeException("Can't run " + className, e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException("Can't run " + className, e);
		}
	}
}
