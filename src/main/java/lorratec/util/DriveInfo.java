/*
 * Holds what is known about one drive: a fixed path, the system name, description and icon filled
 * in by setters, and a type. Space figures are not stored; they are requested from the drive
 * manager passed to the constructor. getDisplayName combines the path with the system text for
 * showing to the user.
 */
package lorratec.util;

import javax.swing.Icon;

import lorratec.generic.thisLorratecApplication;

public class DriveInfo {

    private String systemDisplayName;
    private String systemTypeDescription;
    private Icon systemIcon;
    private DriveType type;
    private final String path;
    private final IDriveManager driveManager;

    public static enum DriveType {
        LOCAL_DRIVE,
        CD_DVD_DRIVE,
        REMOVABLE_DRIVE,
        REMOTE_DRIVE,
        UNKNOWN_TYPE
    }

    public DriveInfo(String path, IDriveManager driveManager) {
        this.path = path;
        this.driveManager = driveManager;
    }

    public String getSystemDisplayName() {
        return systemDisplayName;
    }

    public void setSystemDisplayName(String systemDisplayName) {
        this.systemDisplayName = systemDisplayName;
    }

    public String getSystemTypeDescription() {
        return systemTypeDescription;
    }

    public void setSystemTypeDescription(String systemTypeDescription) {
        this.systemTypeDescription = systemTypeDescription;
    }

    public Icon getSystemIcon() {
        return systemIcon;
    }

    public void setSystemIcon(Icon systemIcon) {
        this.systemIcon = systemIcon;
    }

    public void setType(DriveType type) {
        this.type = type;
    }

    public DriveType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns null unless the drive manager also implements IDriveSpaceManager, in which case that
     * manager is asked for this drive's figures.
     */
    public IDriveSpaceManager.DriveSpaceInformation getDriveSpaceInformation() {

        if (driveManager != null && driveManager instanceof IDriveSpaceManager) {
            return ((IDriveSpaceManager) driveManager).getDriveSpaceInformation(this);
        } else {
            return null;
        }
    }

    /**
     * Only on Windows is the system name appended, or the type description when the name is empty,
     * e.g. path "C:\" and name "Local Disk" give "C:\ - Local Disk". Both values must be non-null
     * there, because isEmpty is called on them.
     */
    public String getDisplayName() {
        String displayName = getPath();
        if (thisLorratecApplication.isWindowsOs()) {

            if (!getSystemDisplayName().isEmpty()) {
                displayName = displayName + " - " + getSystemDisplayName();
            } else if (!getSystemTypeDescription().isEmpty()) {
                displayName = displayName + " - " + getSystemTypeDescription();
            }
        }

        // The Java literal is the text \\tsclient, which is removed wherever it appears in the
        // result.
        return displayName.replace("\\\\tsclient", "");

    }
}
