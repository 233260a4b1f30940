package lorratec.entity.tmr.mobile;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.extention.ExtensionManager;
import lorratec.extention.ExtensionManager.ExtentionManagerException;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Condition;
import lorratec.util.DriveInfo;
import lorratec.util.DriveInfo.DriveType;
import lorratec.util.IDriveListManager;
import lorratec.util.IDriveManager;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

/**
 * Mobile device manager
 */
public final class MobileDeviceManager {
	/**
	 * Delay in milliseconds between the end of one background scan and the start of the next:
	 * 120000 ms is two minutes.
	 */
	private static final int SCAN_INTERVAL =  120000;

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * Mobile device connected event
	 */
	public static class MobileDeviceConnectedEvent extends Event {
		private final MobileDevice newConnectedDevice;
		private final MobileDevice oldConnectedDevice;
		
		MobileDeviceConnectedEvent(final MobileDeviceManager producer, final MobileDevice newConnectedDevice, final MobileDevice oldConnectedDevice) {
			super(producer);
			this.newConnectedDevice = newConnectedDevice;
			this.oldConnectedDevice = oldConnectedDevice;
		}
		
		/**
		 * Get new connected device
		 * @return new connected device
		 */
		public MobileDevice getNewConnectedDevice() {
			return this.newConnectedDevice;
		}
		
		/**
		 * Get old connected device
		 * @return old connected device
		 */
		public MobileDevice getOldConnectedDevice() {
			return this.oldConnectedDevice;
		}
	};
	
	private static class MobileDeviceBusyEvent extends Event {
		public MobileDeviceBusyEvent(MobileDeviceManager producer) {
			super(producer);
		}
	}
	
	/**
	 * Each run schedules its own successor, so scanning stops for good as soon as one run takes
	 * more than a minute or the timer is cancelled.
	 */
	private class MobileDeviceTimerTask extends TimerTask {
		@Override
		public void run() {
			Calendar startDate = Calendar.getInstance();
			ImageSliceViewer currentViewer = ViewerManager.getCurrentImageSliceViewer();
			// A scan runs only when there is no current viewer, or when the viewer was last
			// activated before the last recorded user action.
			if (currentViewer == null || currentViewer.getLastActivationDate() < BorneGUI.getLastActionDate()) {
				// Do it only if the user isn't working
				scanConnectedMobileDevice();
			}
			Calendar endDate = Calendar.getInstance();
			long executionTimeInMilli = (endDate.getTimeInMillis()-startDate.getTimeInMillis());
			// A run measured at 61000 ms logs "61 seconds" and schedules nothing more.
			if (executionTimeInMilli > 60000L /*1min*/) {
				// Too slow: disabling it
				LOGGER.info("Mobile device scanning too slow: disabling it. Last execution time is " + (int)(executionTimeInMilli/1000) + " seconds.");
			} else {
				// Believe the execution was fast: plan a new next iteration soon
				timer.schedule(new MobileDeviceTimerTask(), SCAN_INTERVAL);
			}
		}
	}
	
	/**
	 * Built eagerly at class load, so the constructor's device loading runs once, before any
	 * caller can get the instance.
	 */
	private static MobileDeviceManager instance = new MobileDeviceManager();

	private List<MobileDevice> devices = new ArrayList<>();
	private MobileDevice currentlyConnectedDevice;
	private boolean isBusy;
	private DefaultEventProducer eventProducer = new DefaultEventProducer();
	private Timer timer = new Timer("Mobile device manager timer");
	
	/**
	 * Mobile device manager are singleton objects. Use this method to get the instance
	 * @return instance of the MobileDeviceManager 
	 */
	public static MobileDeviceManager getInstance() {
		return instance;
	}
	
	private MobileDeviceManager() {
		this.loadMobileDevices();
	}
	
	private void loadMobileDevices() {
		// TODO Load mobile devices table
	}
	
	private void saveMobileDevices() {
		// TODO Save mobile devices table
	}

	/**
	 * Test if user is allowed to use mobile devices. Mandatory conditions for a mobile device are:
	 * <ul>
	 * 	<li>the "mobileDevicePermission" property is enabled</li>
	 * 	<li>this host is a TMR HE (see {@link tmr#isTmrHE()})</li>
	 * </ul>
	 * @return true if user can, false otherwise.
	 */
	public boolean areMobileDevicesAllowed() {
		return thisLorratecApplication.getBooleanProperty("mobileDevicePermission", false)
				&& tmr.isTmrHE();
	}
	
	List<MobileDevice> getConnectedMobileDevices() {
		return VectorUtilities.collect(this.devices, new Condition<MobileDevice>() {
			@Override
			public boolean test(MobileDevice device) {
				return device.isConnected();
			}
		});
	}
	
	/**
	 * Scan mobile devices and get currently connected one.
	 * @return currently connected mobile device
	 */
	public MobileDevice getCurrentlyConnectedMobileDevice() {
		scanConnectedMobileDevice();
		return this.currentlyConnectedDevice;
	}

	/**
	 * Runs on the timer thread as well as on callers' threads, and nothing here synchronizes
	 * access to the device list or the current device.
	 */
	void scanConnectedMobileDevice() {
		if (!getInstance().areMobileDevicesAllowed()) {
			// Exiting immediately - Mobile device management not allowed
			return;
		}

		// A still-connected current device short-circuits the scan, so the device list is not
		// rebuilt while it stays plugged in.
		if (this.currentlyConnectedDevice != null && this.currentlyConnectedDevice.isConnected()) {
			// Exiting immediately - Already connected device
			return;
		}
		
		List<DriveInfo> removableDrives = getMobileDrivesList();
		// A null drive list means no drive listing is available; the previous devices and current
		// device are then kept unchanged.
		if (removableDrives==null)
			return;

		// Create device from drive info
		devices = VectorUtilities.collect(removableDrives, new Operation<DriveInfo, MobileDevice>() {
			@Override
			public MobileDevice perform(DriveInfo driveInfo) {
				return new MobileDevice(driveInfo);
			}
		});
		
		// Find first single device connected
		MobileDevice newConnectedDevice = IterableUtils.find(devices, new Predicate<MobileDevice>() {
			public boolean evaluate(MobileDevice device) {
				return device.isConnected() && device.isFormated();
			}
		});
		setCurrentlyConnectedDevice(newConnectedDevice);
	}

	private void setCurrentlyConnectedDevice(MobileDevice newConnectedDevice) {
		// The change is detected by reference, so a new MobileDevice built for the same drive
		// still counts as a change and fires an event.
		if (this.currentlyConnectedDevice != newConnectedDevice) {
			MobileDevice oldConnectedDevice = this.currentlyConnectedDevice;
			this.currentlyConnectedDevice = newConnectedDevice;

			// Listeners receive both devices; either one may be null when a device appears for the
			// first time or disappears.
			this.getEventProducer().fireEvent(new MobileDeviceConnectedEvent(this, newConnectedDevice, oldConnectedDevice));

			this.saveMobileDevices();
		}
	}

	/**
	 * Set default mobile device
	 * @param device new default mobile device
	 */
	public void setDefaultMobileDevice(MobileDevice device) {
		// Moves the device to the front of the list, removing any earlier occurrence so it is
		// never listed twice.
		this.devices.remove(device);
		if (this.devices.isEmpty()) {
			this.devices.add(device);
		} else {
			this.devices.add(0, device);
		}
		// A device that is not connected is only reordered and never made current.
		if (device.isConnected()) {
			setCurrentlyConnectedDevice(device);
		}
	}

	/**
	 * Get Mobile device for file input/output. A currently connected one, or one asked to the user.
	 * @param frame frame attached to user feedbacks
	 * @return Mobile device to be used
	 */
	public MobileDevice getMobileDevice(final Frame frame) {
		MobileDevice connectedMobileDevice = this.getCurrentlyConnectedMobileDevice();
		// getCurrentlyConnectedMobileDevice already scans, so this branch scans up to twice more
		// before falling back to asking the user.
		if (connectedMobileDevice==null) {
			this.scanConnectedMobileDevice();
			connectedMobileDevice = this.getCurrentlyConnectedMobileDevice();
		}
		return connectedMobileDevice==null
				? askMobileDevice(frame, false)
					: 
				connectedMobileDevice;
	}
	
	/**
	 * Gets mobile drive list
	 * @return list of drive info object
	 */
	public static List<DriveInfo> getMobileDrivesList() {
		try {
			IDriveManager driveManager = getDriveManagerExtention();
			// The property may list several drive paths; a drive is kept if its path appears
			// anywhere in the property string.
			String fixedDriveForMobile = thisLorratecApplication.getProperties("mobileDevice.fixedLetter", "");
			// A drive manager that cannot list drives yields null rather than an empty list;
			// callers treat the two cases differently.
			if (!(driveManager instanceof IDriveListManager))
				return null;
			// Get drive info and remove unwanted ones
			List<DriveInfo> removableDrives = ((IDriveListManager)driveManager).getDrivesInfos();

			VectorUtilities.removeIf(removableDrives, new Condition<DriveInfo>() {
				public boolean test(DriveInfo driveInfo) {
					// The condition returns true to remove the drive. A drive named in the fixed
					// property is always kept; any other drive is removed if its path starts with
					// "C:" or its type is not removable, unknown or local.
					boolean rejected = ((fixedDriveForMobile.isEmpty() || !fixedDriveForMobile.isEmpty() && !fixedDriveForMobile.contains(driveInfo.getPath()))
							&&
										// Unless it is the fixed mobile drive, reject drive "C:"
										// and any drive that is neither removable, unknown nor local
										(driveInfo.getPath().startsWith("C:") || (driveInfo.getType()!=DriveType.REMOVABLE_DRIVE && driveInfo.getType()!=DriveType.UNKNOWN_TYPE && driveInfo.getType()!=DriveType.LOCAL_DRIVE)));
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Mobile Drive Info: check [" + driveInfo.getPath() + " / " + driveInfo.getDisplayName() + "]: type = " + driveInfo.getType() + ": rejected = " + rejected);
					}
					return rejected;
				}
			});

			return removableDrives;
		} catch (ExtentionManagerException e) {
			// A missing drive-manager extension is logged and reported as null, the same as when
			// no listing is available.
			LOGGER.error("", e);
			return null;
		}
	}

	private static IDriveManager getDriveManagerExtention() throws ExtentionManagerException {
		return (IDriveManager)ExtensionManager.getMandatoryExtension(IDriveManager.class.getName(), IDriveManager.class);
	}

	/**
	 * Ask user to select a single mobile device
	 * @param frame render on this frame
	 * @param userFeedback tells if listing method should give user feedback when no drive or simply single drive a found
	 * @return mobile device information
	 */
	public MobileDevice askMobileDevice(final Frame frame, boolean userFeedback) {
		try {
			List<DriveInfo> drivesInfos = getMobileDrivesList();
			if (userFeedback && drivesInfos!=null) {
				if (drivesInfos.isEmpty()) {
					LorratecDialog.okDialog(
							Language.translate("Select mobile device"),
							Language.translate("No removable drive found"),
							frame,
							LorratecDialog.ICON_INFORMATION);
					return null;
				} else
				if (drivesInfos.size()==1 && drivesInfos.get(0).getType()!=DriveType.LOCAL_DRIVE) {
					// Only one disk available. Simply choose it, giving some feedback to the user.
					DriveInfo driveInfo = drivesInfos.get(0);
					LorratecDialog.okDialog(
							Language.translate("Select mobile device"),
							Language.translateMessage("Only one removable drive found: {0}", driveInfo.getDisplayName()),
							frame,
							LorratecDialog.ICON_INFORMATION);
					return new MobileDevice(driveInfo);
				}
			}
			
			// Reached when no feedback is wanted, when listing gives null, or when there are
			// several drives; a cancelled choice returns null.
			DriveInfo driveInfo = getDriveManagerExtention().askForRemovableDrive(frame);
			if (driveInfo == null) return null;
			return new MobileDevice(driveInfo);
		} catch (ExtentionManagerException e) {
			LorratecDialog.errorDialog(
					Language.translate("Drive information"),
					frame);
			LOGGER.error("", e);
			return null;
		}
		
	}

	/**
	 * Tests if a document is known to be on a mobile device
	 * @param header document header
	 * @return true if is known to be on a mobil device
	 */
	public boolean isDocumentMobile(final basicElHeader header) {
		return VectorUtilities.atLeastOne(this.devices, new Condition<MobileDevice>() {
			@Override
			public boolean test(MobileDevice device) {
				return device.isDocumentSaved(header); 
			}
		});
	}

	/**
	 * Gets event producer
	 * @return event producer
	 */
	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * Start background scanning to detect new mobille devices
	 */
	void startScanForDevices() {
		try {
			IDriveManager driveManager = getDriveManagerExtention();
			if (driveManager instanceof IDriveListManager) {
				// Only drive managers that can list drives get background scanning; the first run
				// comes 10 s after start.
				timer.schedule(new MobileDeviceTimerTask(), 10000L); // First scan at start up just after few seconds.
			}
		} catch (ExtentionManagerException e) {/* No scan */}
	}
	
	/**
	 * Stop background scanning process
	 */
	void stopScanForDevices() {
		// A cancelled Timer cannot schedule tasks again, so calling startScanForDevices afterwards
		// fails instead of restarting the scan.
		timer.cancel();
	}
	
	/**
	 * Test if device manager is busy
	 * @return tells is device manager is doing some operations
	 */
	public boolean isBusy() {
		return this.isBusy;
	}

	/**
	 * Set busy status of the manager.
	 * @param isBusy busy status
	 */
	public void setBusy(boolean isBusy) {
		// The busy event fires only when the state changes; repeated calls with the same value are
		// silent.
		if (isBusy != this.isBusy) {
			this.isBusy = isBusy;
			this.getEventProducer().fireEvent(new MobileDeviceBusyEvent(this));
		}
	}
}
