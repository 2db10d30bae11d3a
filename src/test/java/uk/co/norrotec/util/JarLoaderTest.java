package uk.co.norrotec.util;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * The start from a jar: Bootstrap asks JarLoader for jar entries and Installer runs the main class
 * through it. The jar is built as Maven builds it, with directory entries, and run in a new JVM.
 */
public class JarLoaderTest {

	/** In the new JVM: "start" does what Bootstrap does; "report" is the main class it starts. */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("start")) {
			Installer.runMain(JarLoader.create(Arrays.asList("xresource/lib/jserial", "doc")),
					JarLoaderTest.class.getName(), new String[] { "report" });
			return;
		}
		// Classes started this way are defined anew by the loader, so it is not cast to ours.
		URLClassLoader loader = (URLClassLoader) Thread.currentThread().getContextClassLoader();
		File tempDir = (File) loader.getClass().getMethod("getTempDir").invoke(loader);
		System.out.println(new File(tempDir, "doc/manual.html").isFile() + " "
				+ Arrays.asList(loader.getURLs()).toString().contains("xresource/lib/jserial/serial.jar")
				+ " " + (JarLoaderTest.class.getClassLoader() == loader));
	}

	private static void add(JarOutputStream jar, String name, byte[] data) throws Exception {
		jar.putNextEntry(new ZipEntry(name));
		jar.write(data);
		jar.closeEntry();
	}

	/** Builds the jar as given, starts it in a new JVM and returns what the new JVM printed. */
	private static String start(File jarFile) throws Exception {
		Path classes = new File(JarLoader.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI()).toPath();
		jarFile.deleteOnExit();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile))) {
			add(jar, "doc/", new byte[0]);
			add(jar, "doc/manual.html", "<html></html>".getBytes());
			add(jar, "xresource/", new byte[0]);
			add(jar, "xresource/lib/", new byte[0]);
			add(jar, "xresource/lib/jserial/", new byte[0]);
			add(jar, "xresource/lib/jserial/serial.jar", new byte[0]);
			for (File f : classes.resolve("uk/co/norrotec/util").toFile().listFiles())
				add(jar, "uk/co/norrotec/util/" + f.getName(), Files.readAllBytes(f.toPath()));
		}
		String testClasses = new File(JarLoaderTest.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).getPath();
		Process process = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				jarFile.getPath() + File.pathSeparator + testClasses,
				JarLoaderTest.class.getName(), "start").redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = reader.readLine()) != null;)
				output.append(line).append('\n');
		}
		assertEquals(output.toString(), 0, process.waitFor());
		return output.toString();
	}

	@Test
	public void startFromJarExtractsEntriesAndRunsMainThroughLoader() throws Exception {
		assertEquals("true true true\n", start(File.createTempFile("start", ".jar")));
	}

	@Test
	public void startFromJarInDirectoryWhoseNameIsEscapedInUrls() throws Exception {
		File dir = Files.createTempDirectory("start [1] ").toFile();
		dir.deleteOnExit();
		assertEquals("true true true\n", start(new File(dir, "start.jar")));
	}
}
