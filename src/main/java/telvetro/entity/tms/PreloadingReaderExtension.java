package telvetro.entity.tms;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.extention.BasicExtension;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.couple;

/**
 * This class allow to load bytes of particular document in database to improve first reading after database changes
 * it is running when a NEW document is added only.
 * Fired documents should have a count of byte bigger than the parameter processIfSizeExceed in order to be processed.
 *
 */
public class PreloadingReaderExtension extends BasicExtension {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private static final int SIZE = 1024;

  /**
   * minimum number of bytes a file should have to be preloaded
   */
  private long processIfSizeExceed = 1048576;

  public PreloadingReaderExtension() {
  }

  /**
   * @param command couple(DocMM, String[]): first object is the added/removed doc, the String[] contains a String describing the action performed in the database and maybe other parameters
   * @return nothing
   */
  @Override
  public Object execute(Object command) {
    try {
      if (!(command instanceof couple)) {
        LOGGER.error("Bad command format: class = " + command.getClass());
        return null;
      }
      if (!(((couple) command).getSecond() instanceof String[])) {
        LOGGER.error("Bad command format: second argument should be String[] type and is = " + ((couple) command).getFirst().getClass());
        return null;
      }
      String[] argument = (String[]) ((couple) command).getSecond();
      if (argument[0] == null) {
        LOGGER.error("Bad command format: second argument contains a null command");
        return null;
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("PreloadingReaderExtension.execute(" + argument[0] + ")");
      }
      if (argument[0].equals("NEW")) {
        if (((couple) command).getFirst() instanceof DocMM) {
          DocMM theDoc = (DocMM) ((couple) command).getFirst();
          String url = theDoc.getFirstElement().getUrl();
          if (url != null) {
            // Only URLs starting with the DB: prefix are preloaded; the prefix is stripped to get
            // the file system path.
            if (url.indexOf("DB:") == 0) {
              // means that a new document is added to the database
              String realUrl = url.substring("DB:".length(), url.length());
              File doc = new File(realUrl);
              // The threshold is strict: a file of exactly processIfSizeExceed bytes is skipped,
              // and a missing file reports length 0 and is skipped too.
              if (doc.length() > processIfSizeExceed) {
                readDocBytes(realUrl);
              }
            }
          }
        } else {
          LOGGER.error("'NEW': bad command format: first argument should be DocMM type and is = " + ((couple) command).getFirst().getClass());
        }
      }
    } catch (Throwable e) {
      LOGGER.error("Error while executing", e);
    }
    return null;
  }

  @Override
  public boolean finish() {
    return true;
  }

  @Override
  protected boolean performLoadingOperations(Map<String, String> args) {

    if (!super.performLoadingOperations(args)) {
      return false;
    }

    if (args == null) {
      // With no arguments the field keeps its initial 1048576, which is 1 MB, not the 10 MB this
      // message reports.
      LOGGER.info("ForwardFinishedExtension: missing required 'processIfSizeExceed.value' extension argument ! Set to default 10 Mbytes");
      return true;
    }

    try {
      // The argument is in megabytes, so a value of 10 gives 10 * 1048576 = 10485760 bytes; a
      // missing key makes parseLong throw NumberFormatException and loading fails.
      processIfSizeExceed = Long.parseLong(args.get("processIfSizeExceed.value")) * 1048576;
      return true;
    } catch (NumberFormatException e) {
      LOGGER.info("ForwardFinishedExtension: extension argument value 'processIfSizeExceed.value' must be a number !");
      return false;
    }
  }

  private void readDocBytes(String url) {
    FileInputStream f = null;
    FileChannel ch = null;
    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Start read bytes from " + url);
      }
      f = new SentinelFileInputStream(url);
      ch = f.getChannel();
      // The buffer is sized to the file length modulo Integer.MAX_VALUE, so a file of exactly
      // Integer.MAX_VALUE bytes gives a zero-capacity buffer and the read loop never reaches -1.
      ByteBuffer bb = ByteBuffer.allocate((int) (ch.size() % Integer.MAX_VALUE)); // in case of a big image ....
      byte[] barray = new byte[SIZE];
      int nRead, nGet;
      // Bytes are only copied into a scratch array and discarded; the point is to pull the whole
      // file through the OS so later reads find it already cached.
      while ((nRead = ch.read(bb)) != -1) {
        if (nRead == 0) {
          continue;
        }
        // Rewinding by hand instead of flip() is equivalent here because the buffer is cleared
        // after each pass and so always starts at position 0.
        bb.position(0);
        bb.limit(nRead);
        while (bb.hasRemaining()) {
          nGet = Math.min(bb.remaining(), SIZE);
          bb.get(barray, 0, nGet);
        }
        bb.clear();
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("End read bytes from " + url + " / This must be preloaded in cache");
      }
    } catch (FileNotFoundException e) {
      LOGGER.error("File not found (" + url + ") while reading bytes");
    } catch (IOException e) {
      LOGGER.error("IO Exception in file (" + url + ") while reading bytes");
    } finally {
      try {
        // The stream and its channel share one descriptor; closing either releases the file.
        if (f != null) {
          f.close();
        }
        if (ch != null) {
          ch.close();
        }
      } catch (IOException e) {
        LOGGER.error("Problem while closing file", e);
      }
    }
  }
}
