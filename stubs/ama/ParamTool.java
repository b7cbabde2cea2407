package ama;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Stand-in for the camera's parameter client. Keeps the camera's parameters in a properties file named by the
 * system property <code>camera.params</code>, read at first use and written after each change. Parameters
 * live under <code>root.</code> (<code>root.Motion.M0.Name</code>); the default values of a template live
 * under <code>template.</code> (<code>template.motion.Name</code>).
 */
public class ParamTool {

  /**
   * Setting of the parameter file.
   */
  private final static String PARAMS = "camera.params";

  /**
   * Most groups that one group may hold.
   */
  private final static int MAX_GROUPS = 10;

  /**
   * Thrown when a group to add has no room left.
   */
  public static class TooManyGroupsException extends IOException {

    public TooManyGroupsException(String message) {
      super(message);
    }

  }

  private static ParamTool defaultParamTool;

  private File file;

  private Properties parameters = new Properties();

  private ParamTool(File file) throws IOException {
    this.file = file;
    InputStream in = new FileInputStream(file);
    try {
      parameters.load(in);
    }
    finally {
      in.close();
    }
  }

  /**
   * Returns the parameter client of the file that the setting names.
   */
  public static synchronized ParamTool getDefaultParamTool() throws IOException {
    File file = new File(System.getProperty(PARAMS, "params.properties"));
    if (defaultParamTool == null || !defaultParamTool.file.equals(file)) {
      defaultParamTool = new ParamTool(file);
    }
    return defaultParamTool;
  }

  /**
   * Returns the groups at or directly below <code>group</code>, named with or without <code>root.</code>,
   * each keyed by its path and holding its parameters under their full names.
   */
  public synchronized Hashtable<String, Hashtable<String, String>> getGroups(String group) {
    String path = group.startsWith("root.") ? group : "root." + group;
    Hashtable<String, Hashtable<String, String>> groups = new Hashtable<String, Hashtable<String, String>>();
    Enumeration<?> keys = parameters.propertyNames();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      if (key.startsWith(path + ".")) {
        String rest = key.substring(path.length() + 1);
        int dot = rest.indexOf('.');
        String groupPath = dot < 0 ? path : path + "." + rest.substring(0, dot);
        if (groups.get(groupPath) == null) {
          groups.put(groupPath, new Hashtable<String, String>());
        }
        groups.get(groupPath).put(key, parameters.getProperty(key));
      }
    }
    return groups;
  }

  /**
   * Adds the group <code>M&lt;n&gt;</code> with the lowest free n below <code>group</code>, sets it to the
   * defaults of <code>template</code> and then to the <code>&amp;group.M.Name=value</code> assignments, and
   * returns its name.
   */
  public synchronized String addGroup(String group, String template, String assignments) throws IOException {
    Hashtable<String, Hashtable<String, String>> groups = getGroups(group);
    if (groups.size() >= MAX_GROUPS) {
      throw new TooManyGroupsException("No more than " + MAX_GROUPS + " " + group + " groups can be added.");
    }
    String path = "root." + group + ".M";
    int n = 0;
    while (groups.get(path + n) != null) {
      n++;
    }
    String templatePath = "template." + template;
    Enumeration<?> keys = parameters.propertyNames();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      if (key.startsWith(templatePath + ".")) {
        parameters.setProperty(path + n + key.substring(templatePath.length()), parameters.getProperty(key));
      }
    }
    String[] assignment = assignments.split("&");
    for (int i = 0; i < assignment.length; i++) {
      int eq = assignment[i].indexOf('=');
      if (eq > 0) {
        parameters.setProperty(path + n + assignment[i].substring(group.length() + 2, eq),
            assignment[i].substring(eq + 1));
      }
    }
    store();
    return "M" + n;
  }

  /**
   * Removes a group such as <code>Motion.M0</code> with its parameters.
   */
  public synchronized void removeGroup(String group) throws IOException {
    Enumeration<?> keys = parameters.propertyNames();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      if (key.startsWith("root." + group + ".")) {
        parameters.remove(key);
      }
    }
    store();
  }

  /**
   * Sets parameters named such as <code>Motion.M0.Name</code>.
   */
  public synchronized void update(Hashtable<String, String> table) throws IOException {
    Enumeration<String> keys = table.keys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      parameters.setProperty("root." + key, table.get(key));
    }
    store();
  }

  private void store() throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      parameters.store(out, "Camera parameters");
    }
    finally {
      out.close();
    }
  }

}
