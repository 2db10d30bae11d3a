/*
 * Deletes directory trees, either now or in a JVM shutdown hook, and creates per-process temporary
 * directories. It also copies streams, files and class-loader resources into files, creating
 * parent directories as needed. Each temporary directory "<prefix><n>.tmp" sits beside a lock file
 * "<prefix><n>.lck" that is removed when its JVM exits. Every createTempDir call first deletes
 * prefixed directories whose lock file has gone.
 */
package uk.co.norrotec.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Static utilities for manipulating files.
 */
public final class FileUtils
{
	/**
	 * Used for both the lock-file and the directory names, and for matching them again during
	 * cleanup.
	 */
	private static final String TEMPDIR_PREFIX = "f3yoq9";

	private FileUtils()
	{
	}

	/**
	 * Recursively delete a directory and its contents.
	 * 
	 * @param dir
	 *            Directory to delete
	 * @return True if everything was deleted
	 */
	public static boolean deleteDir(File dir)
	{
		if (!dir.exists())
			return true;
		boolean ok = true;
		// listFiles returns null for a plain file, so the recursion also deletes single files.
		// Failures don't stop the walk, and the result is false if any deletion failed; a path
		// that doesn't exist counts as deleted.
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (!deleteDir(file))
					ok = false;
			}
		}
		if (!dir.delete())
			ok = false;
		return ok;
	}

	/**
	 * Attempt to delete a directory and its contents when the VM exits.
	 * 
	 * @param dir
	 *            Directory to delete on exit
	 * @return An initialized, un-started thread that will delete a directory
	 *         when the VM is shutting down.
	 */
	public static Thread deleteOnExit(final File dir)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				deleteDir(dir);
			}
		}, "Delete-Dir-" + dir.getName());
		// If the JVM is already shutting down or hooks aren't permitted, the hook is silently not
		// registered and nothing is deleted at exit. The thread is still returned.
		try
		{
			Runtime.getRuntime().addShutdownHook(t);
		}
		catch (IllegalStateException e)
		{
			// ignore
		}
		catch (SecurityException e)
		{
			// ignore
		}
		return t;
	}

	/* Generate unique random filename. */
	private static String generateName(File dir)
	{
		// The number starts at a random value from 0 to 8999 and is tried up to 50 more times, so
		// a start of 4210 tries 4211 to 4260. createNewFile is atomic, which lets only one process
		// claim each number.
		int n = new Random().nextInt(9000);
		for (int i = 0; i < 50; i++)
		{
			n++;
			File lock = new File(dir, TEMPDIR_PREFIX + n + ".lck");
			try
			{
				if (lock.createNewFile())
				{
					// The lock is deleted at exit both through File.deleteOnExit and through a
					// shutdown hook, since deleteDir also deletes plain files.
					lock.deleteOnExit();
					deleteOnExit(lock);
					return TEMPDIR_PREFIX + n;
				}
			}
			catch (IOException e)
			{
				// fall through to next loop
			}
		}
		throw new RuntimeException("Can't create temporary lock file");
	}

	// Delete temporary directories whose lock files no longer exist
	private static void cleanupTempDirs()
	{
		FileFilter ff = new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				return f.isDirectory()
						&& f.getName().startsWith(TEMPDIR_PREFIX);
			}
		};
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		for (File d : tempDir.listFiles(ff))
		{
			String name = d.getName();
			int i = name.lastIndexOf(".");
			// Takes the name up to its last dot and adds the lock extension, so "<prefix>42.tmp"
			// is checked against "<prefix>42.lck".
			String lockName = name.substring(0, i) + ".lck";
			File lockFile = new File(tempDir, lockName);
			if (!lockFile.exists())
				deleteDir(d);
		}
	}

	/**
	 * Create a temporary, empty directory with a unique name in the system
	 * temporary directory (e.g. '/tmp' on Linux). The directory will be deleted
	 * automatically when the JVM terminates normally (unless that fails).
	 * 
	 * @return File object for temporary directory
	 */
	public static File createTempDir()
	{
		cleanupTempDirs();
		File parent = new File(System.getProperty("java.io.tmpdir"));
		// The lock file is created before the directory, so the directory is never visible without
		// its lock, and a cleanup running in another JVM leaves it alone.
		String name = generateName(parent);
		File dir = new File(parent, name + ".tmp");
		if (!dir.mkdir())
			throw new RuntimeException("Can't create temporary directory");
		deleteOnExit(dir);
		return dir;
	}

	/**
	 * Copy an input stream to an output stream.
	 * 
	 * @param in
	 *            Opened input stream
	 * @param out
	 *            Opened output stream
	 * @throws IOException
	 *             If reading or writing not possible
	 */
	public static void copy(InputStream in, OutputStream out)
			throws IOException
	{
		byte[] buf = new byte[10000];
		int len;
		// The loop ends when read returns -1 at end of stream. Neither stream is closed or flushed
		// here, so the caller keeps ownership of both.
		while ((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}
	}

	private static void createDirs(File file)
	{
		File dir = file.getParentFile();
		if (dir != null)
			dir.mkdirs();
	}

	/**
	 * Copy an input stream to a file, creating any necessary directories. If there's an exception,
	 * then the file may have been created, but it will also have been closed.
	 * 
	 * @param in
	 *            Stream to read
	 * @param dest
	 *            Destination file
	 * @throws IOException
	 *             If dest can't be opened for output
	 */
	public static void copy(InputStream in, File dest) throws IOException
	{
		createDirs(dest);
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(dest);
			copy(in, out);
		}
		finally
		{
			// Only the output stream opened here is closed; the input stream stays open for the
			// caller to close.
			if (out != null)
				out.close();
		}
	}

	/**
	 * Copy a source to a destination file, creating any necessary directories.
	 * 
	 * @param src
	 * @param dest
	 * @throws IOException
	 */
	public static void copy(File src, File dest) throws IOException
	{
		createDirs(dest);
		InputStream in = null;
		try
		{
			in = new FileInputStream(src);
			copy(in, dest);
		}
		finally
		{
			if (in != null)
				in.close();
		}
	}

	/**
	 * Copy a resource to a file.
	 * 
	 * @param cl
	 *            ClassLoader for resource
	 * @param resource
	 *            Name of resource to read
	 * @param dest
	 *            Destination file
	 * @throws IOException
	 *             If resource can't be opened for input
	 */
	public static void copyResource(ClassLoader cl, String resource, File dest)
			throws IOException
	{
		createDirs(dest);
		InputStream in = null;
		try
		{
			in = cl.getResourceAsStream(resource);
			// A missing resource gives null rather than an exception, so it is turned into an
			// IOException before any output file is created.
			if (in == null)
				throw new IOException("Resource " + resource + " not found");
			copy(in, dest);
		}
		finally
		{
			if (in != null)
				in.close();
		}
	}

	/**
	 * Copy a resource from the system class loader to a file.
	 * 
	 * @param resource
	 *            Name of resource to read
	 * @param dest
	 *            Destination file
	 * @throws IOException
	 *             If resource can't be opened for input
	 */
	public static void copyResource(String resource, File dest)
			throws IOException
	{
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		copyResource(cl, resource, dest);
	}
}
