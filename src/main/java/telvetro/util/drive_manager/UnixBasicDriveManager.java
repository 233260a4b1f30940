/*
 * Drive manager for macOS that treats each entry under /Volumes as a drive. For each entry it
 * builds a DriveInfo whose type is guessed from the file system's type description, and it caches
 * the resulting list for two seconds. loadExtension registers an online info table only on macOS
 * and returns whether it did. getDrivesInfos(DriveType) filters the same cached list, and
 * askForRemovableDrive hands the choice over to RemovableDriveSelectionDialog.
 */
package telvetro.util.drive_manager;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Condition;
import lorratec.util.DriveInfo;
import lorratec.util.DriveInfo.DriveType;
import lorratec.util.IDriveListManager;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public class UnixBasicDriveManager extends BasicDriveManager implements
        IDriveListManager {

	public class UnixBasicDriveManagerOnlineInfo extends BasicDriveManagerOnlineInfo implements IOnlineInfo {

		@Override
		public String getName() {
			return "UnixBasicDriveInfos";
		} // getName


	} // class UnixBasicDriveManagerOnlineInfo
	
	public boolean loadExtension(Map<String,String> args) {
		
		// On any other platform nothing is registered and false is returned.
		boolean available = thisLorratecApplication.isMacOsX();
		if(available) {
		  // register online info
		  OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo( new UnixBasicDriveManagerOnlineInfo() );
		} // if(available) 
		return (available);
		
	} // loadExtension
	
	/**
	 * Result of the last scan, reused until cachedExpirationDate has passed.
	 */
	private List<DriveInfo> cachedDriveList = null;
	private Calendar cachedExpirationDate = null;
	
	/**
	 * Last computed info for each drive path.
	 */
	private static Map<String, DriveInfo> lastComputedDriveInfos = new HashMap<String, DriveInfo>();
	
	@Override
	public List<DriveInfo> getDrivesInfos() {
		
		Calendar now = Calendar.getInstance();
		if (this.cachedDriveList != null && this.cachedExpirationDate != null
				&& now.before(this.cachedExpirationDate)) {
			// On a cache hit callers get a copy, so changing the returned list leaves the cache
			// untouched.
			return new ArrayList<DriveInfo>(this.cachedDriveList);
		}
        
		File basVolumes = new File("/Volumes");

		// list() gives bare names, so each one is prefixed with /Volumes/ below.
		String[] drives = basVolumes.list();
		Vector<DriveInfo> driveInfos = new Vector<DriveInfo>();
		for(String path : drives ) {
			path = "/Volumes/" + path;
			DriveInfo driveInfo = this.computeDriveInfo(path);
			// Entries that have disappeared or are not file systems give null and are left out.
			if(driveInfo != null){
				// Holds the latest info for each path across scans and is shared by all instances.
				lastComputedDriveInfos.put(path, driveInfo);
				driveInfos.add(driveInfo);
			}
		} // for

		// the drive list is cached for 2 seconds
		this.cachedExpirationDate = Calendar.getInstance();
		this.cachedExpirationDate.add(Calendar.SECOND, 2);		
		// On a fresh scan the cached vector itself is returned, unlike the copy given on a cache
		// hit.
		this.cachedDriveList = driveInfos;

		
		return driveInfos;
		
	} // getDrivesInfos
	
	/**
	 * Returns null for a missing path or one that FileSystemView does not see as a file system.
	 * Otherwise it fills in the type description, the type, the display name and, if the lookup
	 * succeeds, the icon.
	 */
	public DriveInfo computeDriveInfo(String path){
		
		if(!new File(path).exists())
			return null;
		
		File file = this.fileSystemView.createFileObject(path);
		if(!this.fileSystemView.isFileSystem(file))
			return null;
		
		
        DriveInfo driveInfo = new DriveInfo( path, this );

        driveInfo.setSystemTypeDescription(this.fileSystemView.getSystemTypeDescription(file));

		
        // Type words are compared in upper case against the upper-cased description;
        // unmatched types are logged once and become UNKNOWN_TYPE.
        String type = driveInfo.getSystemTypeDescription();
        if(type != null){
        	type = type.toUpperCase();
	        // Example: "Removable Disk" becomes "REMOVABLE DISK" and matches REMOVABLE, so the
	        // drive is REMOVABLE_DRIVE; tests run in order, so a description holding both LOCAL
	        // and CD counts as LOCAL_DRIVE.
	        if(type.contains("local".toUpperCase()))
	        	driveInfo.setType( DriveType.LOCAL_DRIVE );
	        else if(type.contains("cd".toUpperCase()) || type.contains("dvd".toUpperCase()))
	        	driveInfo.setType(DriveType.CD_DVD_DRIVE);
	        else if(type.contains("removable".toUpperCase()) || type.contains("amovible".toUpperCase()))
	        	driveInfo.setType(DriveType.REMOVABLE_DRIVE);
	        else if(type.contains("network".toUpperCase()) || type.contains("Réseau".toUpperCase()))
	        	driveInfo.setType( DriveInfo.DriveType.REMOTE_DRIVE );
	        else {
	        	
	        	// The key is the upper-cased description, while the logged text keeps its original
	        	// case.
	        	if(!this.reportedUnknownDriveTypes.containsKey(type)){
	        		this.reportedUnknownDriveTypes.put(type,true);
	        		System_Out_Display.addSaveError("UnixBasicDriveManager.getDrivesInfos: unknown drive type: "+driveInfo.getSystemTypeDescription());
	        	}
	        	
	            driveInfo.setType( DriveInfo.DriveType.UNKNOWN_TYPE );
	        }
	            
        }
        else{
        	
            // A drive with no type description gets UNKNOWN_TYPE and is not logged.
            driveInfo.setType( DriveInfo.DriveType.UNKNOWN_TYPE );
        }

        driveInfo.setSystemDisplayName(this.fileSystemView.getSystemDisplayName(file));
        
        try{// the system icon lookup may fail with a runtime exception
        	Icon icon = FileSystemView.getFileSystemView().getSystemIcon(new File(driveInfo.getPath()));
        	driveInfo.setSystemIcon(icon);
        }catch(RuntimeException e){}
        
        return driveInfo;
        
	}

	/*
	 * (non-Javadoc)
	 * @see lorratec.util.IDriveListManager#getDrivesInfos(lorratec.util.DriveInfo.DriveType)
	 */
	public List<DriveInfo> getDrivesInfos( DriveType driveType ) {
		// Filters the full and possibly cached list by exact type; the anonymous class captures
		// driveType, which must therefore be effectively final.
		return VectorUtilities.collect(getDrivesInfos(), new Condition<DriveInfo>(){
			public boolean test(DriveInfo object) {
				return object.getType() == driveType;
			}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see lorratec.util.IDriveManager#askForRemovableDrive(java.awt.Frame)
	 */
	public DriveInfo askForRemovableDrive(Frame owner) {
		RemovableDriveSelectionDialog dialog = new RemovableDriveSelectionDialog(this, owner);
		dialog.setVisible(true);
		// Only a confirmed dialog returns the chosen drive; in any other case this method returns
		// null.
		if( dialog.isOkResult() ) {
			return dialog.getDriveInfo();
		}
		return null;
	}

}
