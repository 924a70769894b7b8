/*
 * Starts a named class's main method inside a new URLClassLoader. The loader searches the
 * directories and files added through the builder methods first, then the URLs of the calling
 * class's own loader. Its parent is the calling loader's parent, so classes on the caller's path
 * are loaded again by the new loader instead of being shared. start also installs the new loader
 * as the thread's context class loader before main runs.
 */
package com.cm55.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public class ClassPathLauncher {

  private Class callingClass;

  private String mainClassName;

  private String[] args = new String[] {};

  private ArrayList<URL> classPaths = new ArrayList<URL>();

  public ClassPathLauncher(Class callingClass, String mainMethodClass) {
    this.callingClass = callingClass;
    this.mainClassName = mainMethodClass;
  }

  public void setArgs(String[] args) {
    this.args = args;
  }

  public ClassPathLauncher addDirectory(File dir) throws Exception {
    classPaths.add(toUrl(dir, true));
    return this;
  }

  public ClassPathLauncher addFiles(File dir, boolean recursive) throws Exception {
    // Every regular file is added whatever its extension. With recursive false, subdirectories are
    // ignored.
    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        if (recursive)
          addFiles(file, true);
        continue;
      }
      classPaths.add(toUrl(file, false));
    }
    return this;
  }

  public ClassPathLauncher addJars(File[] jarFiles) throws Exception {
    for (File file : jarFiles) {
      classPaths.add(toUrl(file, false));
    }
    return this;
  }

  public void start() {
    try {
      ClassLoader classLoader = createClassLoader();
      Class startClass = classLoader.loadClass(mainClassName);
      Method method = startClass.getDeclaredMethod("main", new Class[] {String[].class});
      Thread.currentThread().setContextClassLoader(classLoader);
      // The args array is wrapped in an Object[] so it is passed as main's single String[]
      // parameter instead of being spread out as varargs.
      method.invoke(null, new Object[] {args});
    } catch (Exception ex) {
      ex.printStackTrace();
      // Any failure, including an exception thrown out of main, prints its trace and ends the JVM
      // with status 1.
      System.exit(1);
    }
  }

  private ClassLoader createClassLoader() throws Exception {

    // 呼び出し元クラスのクラスローダを取得
    ClassLoader mainLoader = callingClass.getClassLoader();

    URL[] mainUrls;
    if (mainLoader instanceof URLClassLoader) {
      mainUrls = ((URLClassLoader) mainLoader).getURLs();
    } else {
      // When the caller's loader is not a URLClassLoader (Java 9 and later), its class path is
      // read from java.class.path.
      String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
      mainUrls = new URL[paths.length];
      for (int i = 0; i < paths.length; i++) mainUrls[i] = new File(paths[i]).toURI().toURL();
    }

    for (int i = 0; i < mainUrls.length; i++) {
      // The caller's URLs are appended after the added paths, so the added entries are searched
      // first.
      classPaths.add(mainUrls[i]);
    }

    // ClassPathを設定したクラスローダを作成する
    ClassLoader loader = new URLClassLoader(classPaths.toArray(new URL[0]), mainLoader.getParent()) {
      @Override
      protected String findLibrary(String libname) {
        // Native library lookup goes to the overridable findLibrary. A null result leaves the
        // search to the JVM's default library path.
        return ClassPathLauncher.this.findLibrary(libname);
      }
    };

    return loader;
  }

  private URL toUrl(File file, boolean dir) throws MalformedURLException {
    String filePath = file.getAbsolutePath();
    filePath = filePath.replace('\\', '/');
    // "C:\lib\a.jar" becomes "/C:/lib/a.jar". For directories a trailing '/' is added, which
    // URLClassLoader needs to treat a URL as a directory rather than a jar.
    if (filePath.charAt(0) != '/')
      filePath = "/" + filePath;
    if (dir)
      filePath += "/";
    return new URL("file", null, filePath);
  }

  protected String findLibrary(String libname) {
    return null;
  }
}
