/*
 * Lists Windows drives, meaning the letters C: to Z: plus the remote desktop client shares, and
 * turns each existing path into a DriveInfo. Each drive's type is read from the system type
 * description that FileSystemView reports. getDrivesInfos probes every path and reuses the result
 * for two seconds, and the type-filtered overload reads through that same cache. loadExtension
 * registers the online info only when the application runs on Windows.
 */
package telvetro.util.drive_manager;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;

import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Condition;
import lorratec.util.DriveInfo;
import lorratec.util.IDriveListManager;
import lorratec.util.VectorUtilities;

public class WindowsBasicDriveManager extends BasicDriveManager implements IDriveListManager {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  

  public class WindowsBasicDriveManagerOnlineInfo extends BasicDriveManagerOnlineInfo {
    public String getName() {
      return "WindowsBasicDriveInfos";
    }
  }
  
  /**
   * Returns true only on Windows and registers the online info only in that case; on any other
   * system it logs and returns false.
   */
  public boolean loadExtension(Map<String, String> args) {
    boolean available = thisLorratecApplication.isWindowsOs();
    if (available) {
      OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(
          new WindowsBasicDriveManagerOnlineInfo()
        );
    }
    else {
      LOGGER.info("Entity is running on Mac Plateform => " + getClass().toString() + " will not be loaded");
    }
    return available;
  }
  
  /**
   * Holds the last probed list and its expiry time; both stay null until the first probe, so the
   * first call always scans.
   */
  private List<DriveInfo>            cachedDriveList       = null;
  private Calendar                   cachedExpirationDate  = null;
  
  /**
   * Static, so it is shared by all instances; it keeps the latest DriveInfo for each path, and
   * entries here are only added or replaced.
   */
  private static Map<String, DriveInfo> lastComputedDriveInfos = new HashMap<>();
  
  public List<DriveInfo> getDrivesInfos() {
    
    Calendar now = Calendar.getInstance();
    
    // A cache hit needs both fields set and the current time strictly before the expiry; the
    // caller then gets an ArrayList copy of the cached list.
    if (cachedDriveList != null && 
          cachedExpirationDate != null &&
          now.before(cachedExpirationDate)) {
      return new ArrayList<DriveInfo>(cachedDriveList);
    }
      
    //~ Local drive letters followed by remote desktop client drives
    String[] drives = new String[]{
        "C:\\","D:\\","E:\\","F:\\","G:\\","H:\\","I:\\","J:\\","K:\\","L:\\","M:\\","N:\\","O:\\","P:\\","Q:\\","R:\\","S:\\","T:\\","U:\\","V:\\","W:\\","X:\\","Y:\\","Z:\\",
        "\\\\tsclient\\D","\\\\tsclient\\E","\\\\tsclient\\F","\\\\tsclient\\G","\\\\tsclient\\H","\\\\tsclient\\I","\\\\tsclient\\J","\\\\tsclient\\K","\\\\tsclient\\L","\\\\tsclient\\M","\\\\tsclient\\N","\\\\tsclient\\O","\\\\tsclient\\P","\\\\tsclient\\Q","\\\\tsclient\\R","\\\\tsclient\\S","\\\\tsclient\\T","\\\\tsclient\\U","\\\\tsclient\\V","\\\\tsclient\\W","\\\\tsclient\\X","\\\\tsclient\\Y","\\\\tsclient\\Z"
      };
    Vector<DriveInfo> driveInfos = new Vector<DriveInfo>();
    // All 47 paths are probed in order; a null result, from a missing path or one that is not a
    // file system, is left out.
    for (String path : drives) {
      DriveInfo driveInfo = computeDriveInfo(path);
      if (driveInfo != null) {
        lastComputedDriveInfos.put(path, driveInfo);
        driveInfos.add(driveInfo);
      }
    }
    
    // Expiry is two seconds after the probe ends; for example, a probe ending at t = 5.0 s is
    // reused by calls made until just before t = 7.0 s.
    cachedExpirationDate = Calendar.getInstance();
    cachedExpirationDate.add(Calendar.SECOND, 2);
    cachedDriveList      = driveInfos;
    
    return driveInfos;
  }

  /** Computes and instantiate a DriveInfo for a specified path */
  @Override
  public DriveInfo computeDriveInfo(String path) {
      
      // A bare "E:" becomes "E:\" so it names the drive root rather than the current directory on
      // that drive.
      if (path.endsWith(":")) {
        path = path + "\\"; 
      }
      
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("path = " + path + ", exist = " + 
                     new File(path).exists());  
      }
      
      if (!new File(path).exists()) {
        return null;
      }
      
      File file = fileSystemView.createFileObject(path);
      
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("path = " + path + 
                     ", file system = " + fileSystemView.isFileSystem(file) + 
                     ", system display name = " + fileSystemView.getSystemDisplayName(file));  
      }
      

      // Paths that exist but that FileSystemView does not treat as a file system are skipped as
      // well.
      if (!fileSystemView.isFileSystem(file)) {
        return null;
      }

      DriveInfo driveInfo = new DriveInfo(path, this);
      
      driveInfo.setSystemTypeDescription(fileSystemView.getSystemTypeDescription(file));
      
      // A null description becomes an empty string, which matches none of the tests below and ends
      // up as UNKNOWN_TYPE.
      String type = driveInfo.getSystemTypeDescription() == null ? "" : driveInfo.getSystemTypeDescription().toUpperCase();

      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("path = " + path + ", type = " + type);
      }
      
      // Upper-cased substring tests run in this order, covering English and French wordings, and
      // the first hit wins; for example, "Local Disk" becomes "LOCAL DISK", which contains
      // "LOCAL", so the drive is local.
      if (type.contains("local".toUpperCase()) || type.contains("FILE FOLDER")) {
        driveInfo.setType(DriveInfo.DriveType.LOCAL_DRIVE);
      }
      else if (type.contains("cd".toUpperCase()) || type.contains("dvd".toUpperCase())) {
        driveInfo.setType(DriveInfo.DriveType.CD_DVD_DRIVE);
      }
      else if (type.contains("removable".toUpperCase()) || type.contains("amovible".toUpperCase())) {
        driveInfo.setType(DriveInfo.DriveType.REMOVABLE_DRIVE);
      }
      else if (type.contains("network".toUpperCase()) || type.contains("Réseau".toUpperCase()) || type.contains("Lecteur réseau".toUpperCase())) {
        driveInfo.setType(DriveInfo.DriveType.REMOTE_DRIVE);
      }
      else {
        // Each distinct upper-cased description is logged once, however many drives or calls
        // report it.
        if (!reportedUnknownDriveTypes.containsKey(type)) {
          reportedUnknownDriveTypes.put(type, true);
          LOGGER.info("Unknown drive type: " + driveInfo.getSystemTypeDescription());
        }
        driveInfo.setType(DriveInfo.DriveType.UNKNOWN_TYPE);
      }
        
      driveInfo.setSystemDisplayName(fileSystemView.getSystemDisplayName(file));
      
      try {
        driveInfo.setSystemIcon  (FileSystemView.getFileSystemView().getSystemIcon(file));
      }
      catch (java.lang.RuntimeException e) {
        //~ Icon lookup may fail inside the look and feel; the drive stays usable without an icon
      }
      
      return driveInfo;
  }

  /** Open a Dialog to select a removable media. */
  public DriveInfo askForRemovableDrive(Frame owner) {
    //~ We start by instanciating a dialog with drive list ...
    RemovableDriveSelectionDialog dialog = new RemovableDriveSelectionDialog(this, owner);
    // Null is returned unless the dialog reports an OK result after setVisible returns.
    dialog.setVisible(true);
    if (dialog.isOkResult()) {
      return dialog.getDriveInfo();
    }    
    return null;
  }
  
  public List<DriveInfo> getDrivesInfos(final DriveInfo.DriveType driveType) {
    // Keeps the drives whose type is the requested enum constant, taken from the cached list while
    // it is still valid; the result may be empty.
    return VectorUtilities.collect(getDrivesInfos(), new Condition<DriveInfo>() {
      public boolean test(DriveInfo object) {
        return object.getType() == driveType;
      }
    });
  }
}
