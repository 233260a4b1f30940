/*
 * Takes query/retrieve request files whose last path component starts, case-insensitively, with
 * FIND, MOVE, GET or WKFIND, builds the matching response generator and runs it. Each generator is
 * kept in a table keyed by request path. Its status is 1 after it has responded and 2 after it has
 * been aborted. The start of every treatRequest call prunes entries with status 1 or 2, and
 * abortRequest drops entries still at status 0. init starts one thread, held in a static field,
 * that runs this responder.
 */
package telvetro.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.entity.tms.CFindRspGenerator;
import lorratec.entity.tms.CGetMoveRspGenerator;
import lorratec.entity.tms.ServiceClassResponder;
import lorratec.entity.tms.ServiceClassRspGenerator;
import lorratec.entity.tmwkl.WklQueryRspGenerator;
import lorratec.extension.Extension;

public class QueryRetrieveResponder extends ServiceClassResponder implements Extension {

  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_QUERY_RETRIEVE);
  // no synchro control up to now: see to add a synchro Mecanism if necessary
  private Hashtable generators = new Hashtable();
  private static Thread myThread = null;
  private String myIndex = null;

  /**
   * Only the file name is tested, with the directory stripped and the name upper-cased, so
   * "/in/find_01.dcm" matches through "FIND_01.DCM".
   */
  protected boolean isInScope(String fileName) {
    File f = new File(fileName);
    String requestName = f.getName();
    String requestNameUp = requestName.toUpperCase();
    if (requestNameUp.startsWith("FIND") || requestNameUp.startsWith("MOVE") || requestNameUp.startsWith("GET") || requestNameUp.startsWith("WKFIND")) {
      return true;
    }
    return false;
  }

  /**
   * Prunes finished generators first. It then picks a generator by prefix and stores it before
   * generating, so abortRequest can find it while it runs. Errors are logged and not rethrown, and
   * onRequestFinished runs in the finally block whether or not a generator was chosen.
   */
  protected void treatRequest(String fileName) throws ServiceClassRspGenerator.ServiceClassRspException {
    try {
      LOGGER.info("start TREAT REQUEST");
      scanResponders();
      File f = new File(fileName);
      ServiceClassRspGenerator gen = null;
      String requestName = f.getName();
      String requestNameUp = requestName.toUpperCase();
      if (requestNameUp.startsWith("FIND")) {
        gen = new CFindRspGenerator(fileName);
      } else if (requestNameUp.startsWith("MOVE") || requestNameUp.startsWith("GET")) {
        gen = new CGetMoveRspGenerator(fileName);
      } else if (requestNameUp.startsWith("WKFIND")) {
        gen = new WklQueryRspGenerator(fileName);
      }
      // gen stays null when no prefix matches; then nothing is stored or run, but the request is
      // still reported finished.
      if (gen != null) {
        generators.put(fileName, gen);
        gen.generateResponse();
        gen.setStatus(1);
      }
      LOGGER.info("done TREAT REQUEST");
    } catch (java.lang.Throwable e) {
      LOGGER.error("Problem  while treating request", e);
    } finally {
      onRequestFinished(fileName);
    }
  }

  public boolean setIndex(String index) {
    myIndex = index;
    return true;
  }

  public boolean loadExtension(Map<String, String> args) {
    // Stub
    return true;
  }

  public String toString() {
    return "QUERY RETRIEVE RESPONDER (" + getFindDir() + ")";
  }

  public boolean init(String[] args) {
    // The thread is static, so it is created once across all instances, bound to the first
    // instance that calls init; later calls only start it if it is not alive.
    if (myThread == null) {
      myThread = new Thread(this, "QueryRetrieveResponder");
    }
    if (!myThread.isAlive()) {
      myThread.start();
    }
    // Stub
    return true;
  }

  public boolean finish() {
    // Stub
    return true;
  }

  public Object execute(Object command) {
    // Stub
    return null;
  }

  public String getIndex() {
    return myIndex;
  }

  public static void stop() {
    if (myThread != null) {
      myThread.stop();
    }
  }

  /**
   * Only a generator still at status 0 is marked 2 and removed; one that has already answered is
   * left for scanResponders. The result is true whether or not the file was found.
   */
  protected boolean abortRequest(String fileName) throws ServiceClassRspGenerator.ServiceClassRspException {
    Enumeration enumeration = generators.keys();
    while (enumeration.hasMoreElements()) {
      String file = (String) enumeration.nextElement();
      if (file.equals(fileName)) {
        ServiceClassRspGenerator t = (ServiceClassRspGenerator) generators.get(file);
        if (t.getStatus() == 0) {
          t.setStatus(2);
          // remove from list:
          generators.remove(file);
        }
      }
    }
    return true;
  }

  /**
   * Removes generators that have answered (1) or been aborted (2); those still at 0 stay tracked.
   */
  private void scanResponders() {
    Enumeration enumeration = generators.keys();
    while (enumeration.hasMoreElements()) {
      String file = (String) enumeration.nextElement();
      ServiceClassRspGenerator t = (ServiceClassRspGenerator) generators.get(file);
      if (t.getStatus() == 1
        || t.getStatus() == 2) {
        // remove from list:
        generators.remove(file);
      }
    }
  }
}
