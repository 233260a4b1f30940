/*
 * Simulates a scanner by loading one configured image file instead of driving hardware. A
 * singleton owns a worker thread that waits on its own monitor. setWorklist prepares an OrderScan,
 * and notifyThread wakes the worker, which reads the image, saves a JPEG copy to the local temp
 * directory, attaches the image to the order and opens a confirmation window on the Swing event
 * thread. The pending order is cleared after every wake-up, so setWorklist must come before each
 * notifyThread.
 */
package telvetro.util.scanner.test;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import lorratec.extension.Extension;
import lorratec.extention.BasicExtension;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.scanner.IScanner;
import lorratec.util.scanner.OrderScan;
import lorratec.util.scanner.gui.ScanConfirmationUI;
import lorratec.worklist.WkObject;

public class ScannerSimulationExtension extends BasicExtension implements Extension, IScanner {
  
  /**
   * This static state is shared by every caller: imagePath comes from extension loading and
   * decides isReady, while orderScan is the order the next wake-up will serve.
   */
  private static ScannerSimulationExtension instance        = null;
  private static String                     imagePath       = null;
  
  private        static OrderScan           orderScan       = null;

  private Thread                            thread;

  
  /**
   * The first call builds the instance and starts its worker thread; later calls reuse both.
   */
  public static ScannerSimulationExtension getInstance() {
    if ( instance == null ) {
      instance = new ScannerSimulationExtension();
      instance.start();
      
    }
    return instance;
  }
  
  @Override
  protected boolean performLoadingOperations(Map<String, String> args) {

    // Any non-empty argument map is read as holding an "imagePath" entry.
    if ( args.isEmpty() == false ) {
      imagePath = args.get( "imagePath" ).toString();
      System_Out_Display.addSaveMsg( "EXTENSION : Scanner simulation loaded with image " + imagePath.toString() );
      return true;
    }
    else {
      System_Out_Display.addSaveError( "EXTENSION PROBLEM : Scanner simulation not loaded (cannot found : " + imagePath );
      return false;
    } 
  }

  @Override
  public void init() {}  

  public void start () {
    thread = new Thread () {
      public void run () {
        while (true) {
          try {
            // Inside this anonymous Thread, "this" is the thread object itself, the same monitor
            // that notifyThread locks, so only a notify sent while the worker is waiting wakes it.
            synchronized (this) {
               wait();
            }
            if ( orderScan != null ) {
              Image img = acquire();
              
              if (img != null && img.getHeight(null) > 0 && img.getWidth(null) > 0) {
                saveOnDisk(img);
                orderScan.setImage(img);
                
                // The order is copied into a final local because the finally block nulls the
                // static field before the Swing task runs.
                final OrderScan order = orderScan;
                final Runnable doScanConfirmationUI = new Runnable() {
                  public void run() {
                    new ScanConfirmationUI(order);
                  }
                };
                
                SwingUtilities.invokeLater(doScanConfirmationUI);
              }
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          finally {
            // This runs after every pass, including passes where acquisition failed, so the same
            // order is never served twice.
            orderScan = null;
          }
        }
      }
    };
    
    thread.start();
  }
  
  public void notifyThread() {
    synchronized(thread) {
      thread.notify();
    }
  }

  private void saveOnDisk(Image img) {
    if (img != null && img.getWidth(null) > 0 && img.getHeight(null) > 0) {
      // Drawing onto an RGB buffer without alpha gives ImageIO an image it can write as JPEG; each
      // save overwrites last_scan.jpg.
      BufferedImage buf = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
      Graphics2D g2d = buf.createGraphics();
      g2d.drawImage(img, 0, 0, null);
      File fileToSave = new File(thisLorratecApplication.getProperties( "localTempPath" ), "last_scan.jpg" );
      
      System_Out_Display.addSaveMsg("Save on disk image : " + fileToSave.getPath());

      try {
        ImageIO.write(buf, "jpg", fileToSave);
      } catch (IOException e) {
        System_Out_Display.addSaveMsg("Error during saving image on disk : " + fileToSave.getPath());
      }
    }
  }

  public Image acquire() {
    if (isReady()) {
      try {
        System_Out_Display.addSaveMsg("Scanning begin");
        // ImageIO.read can return null for an unreadable format, which is why the worker checks
        // the result before using the image.
        return ImageIO.read(new File(imagePath));
      } catch (IOException e) {
        System_Out_Display.addSaveError("Error during scanning : Image not found");
        return null;
      }
    }
    else {
      return null;
    }
  }
  
  /**
   * After close, isReady is false and acquire returns null until loading sets imagePath again.
   */
  public void close() {
    imagePath = null;
  }
  
  public boolean isReady() {
    return imagePath != null;
  }
  
  public void setWorklist(List<WkObject> wkl) {
    orderScan = new OrderScan();
    orderScan.setWorklist(wkl);
  }

}
