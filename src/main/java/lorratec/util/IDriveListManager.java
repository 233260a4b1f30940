package lorratec.util;

import java.util.List;

/**
 * A drive manager that can list the drives of the computer.
 */
public interface IDriveListManager extends IDriveManager {

	/**
	 * @return every drive of the computer
	 */
	List<DriveInfo> getDrivesInfos();

	/**
	 * @return the drives of the given type
	 */
	List<DriveInfo> getDrivesInfos(DriveInfo.DriveType driveType);

	/**
	 * @return the drive holding the given path
	 */
	DriveInfo computeDriveInfo(String path);
}
