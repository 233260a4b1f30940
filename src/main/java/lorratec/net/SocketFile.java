/*
 * A File whose existence, content, size and deletion come from a static in-memory table of byte
 * arrays keyed by file name, not from the disk. addPluginAnswer stores an answer and returns the
 * key that a SocketFile must use as its name to find it.
 */
package lorratec.net;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

public class SocketFile extends File {

  private static Hashtable<String, byte[]> answerFromPlugins = new Hashtable<String, byte[]>();

  public static String addPluginAnswer(byte[] answer) {
    // The key is the current milliseconds, a dash and a random number from 0 to 9999, for example
    // 5000-1234.
    String date = (new Date()).getTime() + "-" + (int)(Math.random() * 10000);

    answerFromPlugins.put(date, answer);
    return date;
  }

  public static byte[] getPluginAnswer(String date) {
    return answerFromPlugins.get(date);
  }

  public static void resetPluginAnswers() {
    answerFromPlugins.clear();
  }
  private static boolean deletePluginAnswer(String key) { return (answerFromPlugins.remove(key) != null); }

  public SocketFile(String name) {
    super(name);
  }

  public SocketFile(String name, String path) {
    super(path);
  }

  public boolean exists() {
    return getPluginAnswer(getName()) != null;
  }

  public byte[] getByteArray() {
    return getPluginAnswer(getName());
  }

  public boolean delete() {
    return deletePluginAnswer(getName());
  }
  
  public long length() {
      byte[] value = getByteArray();
      return (value == null) ? 0 : value.length;
  }
}
