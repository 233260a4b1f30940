package lorratec.util;

/**
 * A drive manager that can tell the capacity and free space of a drive.
 */
public interface IDriveSpaceManager {

	/**
	 * Capacity and free space of a drive, in bytes.
	 */
	public static class DriveSpaceInformation {
		/**
		 * Both values are fixed at construction; there are no setters.
		 */
		private final long capacity;
		private final long freeSpace;

		public DriveSpaceInformation(long capacity, long freeSpace) {
			this.capacity = capacity;
			this.freeSpace = freeSpace;
		}

		public long getCapacity() {
			return capacity;
		}

		public long getFreeSpace() {
			return freeSpace;
		}
	}

	/**
	 * @return the space information of the drive, null when unknown
	 */
	DriveSpaceInformation getDriveSpaceInformation(DriveInfo driveInfo);
}
