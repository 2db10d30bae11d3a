/*
 * Copies chosen entries of the jar that holds this class into a temporary directory and builds a
 * class loader that can see them. create lists the jar's entries with getResources and copies each
 * one that equals a requested name or lies beneath it. Copied .jar files become extra class path
 * URLs, and copied .so and .dll files go into a native library map keyed by file name. The new
 * loader searches the system loader's URLs and then the extracted jars, and findLibrary answers
 * from the map before the default lookup.
 */
package uk.co.norrotec.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarLoader extends URLClassLoader
{
    /**
     * Directory the extracted entries were copied into, as returned by FileUtils.createTempDir in
     * create.
     */
    private File tempDir;
    /**
     * Maps a native library file name, the last path segment of an extracted .so or .dll entry, to
     * the absolute path of its extracted copy.
     */
    private final Map<String, String> libMap;

    private JarLoader(final ClassLoader parent, final URL[] urls,
            final File tempDir, final Map<String, String> libMap)
    {
        super(urls, parent);
        this.tempDir = tempDir;
        this.libMap = libMap;
    }

    @Override
    protected String findLibrary(final String name)
    {
        // An exact file name match is tried first, so a caller asking for a full name ending in
        // .dll finds it directly.
        String result = libMap.get(name);
        if (result != null)
            return result;
        // Then the platform form of a bare name is tried; System.mapLibraryName turns "foo" into
        // "libfoo.so" on Linux or "foo.dll" on Windows, matching the keys create records.
        result = libMap.get(System.mapLibraryName(name));
        if (result != null)
            return result;
        // Libraries that were not extracted fall back to the normal URLClassLoader lookup.
        result = super.findLibrary(name);
        if (result != null)
            return result;
        return null;
    }

    public File getTempDir()
    {
        return tempDir;
    }

    /**
     * Returns the entry names of the jar holding this class, found by locating JarLoader's own
     * .class file through the given loader; the list is empty when the class is not found or its
     * containing file cannot be opened as a zip, as when running from a directory.
     */
    private static List<String> getResources(final URLClassLoader loader)
    {
        final List<String> list = new ArrayList<String>();
        final URL url = loader.getResource(JarLoader.class.getName().replace(
                '.', '/') + ".class");
        if (url == null)
            return list;
        // A jar URL path looks like file:/dir/app.jar!/uk/co/norrotec/util/JarLoader.class, so
        // dropping the file: prefix and everything from the ! leaves the jar's file path; URL
        // escapes are decoded as UTF-8, and a literal + is kept as it is.
        String path = url.getPath();
        path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        if (path.startsWith("file:"))
            path = path.substring(5);
        final int pos = path.indexOf("!");
        if (pos >= 0)
            path = path.substring(0, pos);
        try
        {
            final ZipFile zf = new ZipFile(path);
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e
                    .hasMoreElements();)
                list.add(e.nextElement().getName());
            zf.close();
        }
        catch (final IOException e)
        {
        }
        return list;
    }

    /**
     * The class path is read from the java.class.path property, since the system class loader is
     * not a URLClassLoader on Java 9 and later.
     */
    public static JarLoader create(final Collection<String> names)
    {
        final File tempDir = FileUtils.createTempDir();
        final List<URL> classPath = new ArrayList<URL>();
        for (final String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            try { classPath.add(new File(entry).toURI().toURL()); } catch (final MalformedURLException e) { }
        final URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader
                .getSystemClassLoader().getParent());
        final List<String> resources = getResources(loader);
        try
        {
            loader.close();
        }
        catch (final IOException e)
        {
        }
        final List<URL> jars = new ArrayList<URL>();
        final Map<String, String> nativeLibs = new TreeMap<String, String>();
        for (final String name : names)
        {
            for (final String resource : resources)
            {
                // A resource matches exactly or as a directory prefix: name "lib" selects
                // "lib/a.jar" but not "library.jar"; charAt is reached only when resource starts
                // with name and differs from it, so it is longer and the index is in range.
                // Directory entries are skipped: copying a file beneath one makes the directory.
                if ((resource.equals(name)
                        || (resource.startsWith(name)
                                && resource.charAt(name.length()) == '/'))
                        && !resource.endsWith("/"))
                {
                    // Entries keep their jar-relative layout under the temporary directory, with
                    // separators converted for the platform.
                    final String rpath = resource.replace('/',
                            File.separatorChar);
                    final File path = new File(tempDir, rpath);
                    try
                    {
                        FileUtils.copyResource(resource, path);
                    }
                    catch (final IOException e)
                    {
                        // A failed copy aborts the whole creation as an unchecked exception.
                        throw new RuntimeException("Can't copy " + resource
                                + " to temporary directory", e);
                    }
                    if (resource.endsWith(".jar"))
                    {
                        try
                        {
                            jars.add(path.toURI().toURL());
                        }
                        catch (final MalformedURLException e)
                        {
                            // should not happen
                        }
                    }
                    else if (resource.endsWith(".so")
                            || resource.endsWith(".dll"))
                    {
                        // Keyed by file name alone, so two libraries with the same file name in
                        // different directories leave only the later one in the map.
                        nativeLibs.put(
                                resource.substring(resource.lastIndexOf('/') + 1),
                                path.getAbsolutePath());
                    }
                }
            }
        }
        // The existing class path comes first, so classes found there win over any of the same
        // name in the extracted jars.
        final URL[] oldUrls = loader.getURLs();
        final URL[] urls = new URL[oldUrls.length + jars.size()];
        for (int i = 0; i < oldUrls.length; i++)
            urls[i] = oldUrls[i];
        for (int i = 0; i < jars.size(); i++)
            urls[i + oldUrls.length] = jars.get(i);
        // Because the parent is the system loader's parent, class path classes are defined by this
        // loader itself instead of being delegated to the system loader.
        return new JarLoader(loader.getParent(), urls, tempDir, nativeLibs);
    }

}
