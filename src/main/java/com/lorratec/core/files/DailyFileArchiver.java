package com.lorratec.core.files;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.slf4j.Logger;

/**
 * Class that can be used to archive files into a date based folder structure
 * 
 */
public class DailyFileArchiver {
	/**
	 * One logger shared by all instances, taken from the project's logger factory.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * A retention of zero or less disables the daily cleanup entirely; no scheduling is done in
	 * that case.
	 */
	protected static final int NO_RETENTION = 0;

	private Path archiveBaseDir;
	private int nbRetentionDays = NO_RETENTION;
	/**
	 * A single worker thread, so a cleanup run never overlaps another one for the same archiver.
	 * The thread is created even when no cleanup is ever scheduled.
	 */
	private ScheduledExecutorService cleanUpScheduler = Executors.newScheduledThreadPool(1);

	/**
	 * Constructor
	 * 
	 * @param archiveDirectory
	 *            Path of the directory where the archive will be stored.
	 * @throws IOException
	 *             If the {@code archiveDirectory} exists and is not a directory
	 */
	public DailyFileArchiver(Path archiveDirectory) throws IOException {
		// Delegates with no retention, so this archiver only creates directories and never deletes
		// anything.
		this(archiveDirectory, NO_RETENTION, null);
	}

	/**
	 * Constructor with retention time and clean up time
	 * 
	 * @param archiveDirectory
	 *            Path of the directory where the archive will be stored.
	 * @param retention
	 *            number of days to keep the archive in the archive directory
	 * @param cleanupTime
	 *            time of day at which the cleaning runs (midnight if null)
	 * @throws IOException
	 *             If the {@code archiveDirectory} exists and is not a directory
	 */
	public DailyFileArchiver(Path archiveDirectory, int retention, LocalTime cleanupTime) throws IOException {
		this.archiveBaseDir = archiveDirectory;

		// Missing parents are created too; an existing directory is reused as is.
		if (!Files.exists(this.archiveBaseDir)) {
			Files.createDirectories(this.archiveBaseDir);
		}
		else if (!Files.isDirectory(this.archiveBaseDir)) {
			throw new IOException("Specified directory is a an existing file: " + archiveDirectory);
		}

		// Only a positive retention starts the scheduler; negative values behave like zero.
		if (retention > NO_RETENTION) {
			this.nbRetentionDays = retention;
			cleanupTime = cleanupTime == null ? LocalTime.MIDNIGHT : cleanupTime;

			// if cleanup time is not after the current time, cleaning will be started tomorrow at cleanupTime
			Long execTime;
			// The delay is counted in whole minutes, so the first run can fire up to a minute off
			// the requested time. For example, at 10:30 with a cleanup time of 23:00, the delay is
			// 750 minutes.
			if (cleanupTime.isAfter(LocalTime.now())) {
				execTime = ChronoUnit.MINUTES.between(LocalDateTime.now(), LocalDate.now().atTime(cleanupTime));
			}
			else {
				// When the time has already passed today, or equals now, the first run is
				// tomorrow. For example, at 10:30 with midnight, the delay is 810 minutes.
				execTime = LocalDateTime.now().until(LocalDate.now().plusDays(1l).atTime(cleanupTime), ChronoUnit.MINUTES);
			}

			// execute cleaning once a day
			cleanUpScheduler.scheduleAtFixedRate(getCleaningTask(), execTime, 24l * 60l, TimeUnit.MINUTES);
			// After the first run, later runs follow a fixed 1440-minute period rather than
			// wall-clock time, so a daylight-saving change shifts the hour at which cleanup runs.
			LOGGER.info("Archive directory {} cleaning will be done everyday at {}.  First execution in {} minutyes", this.archiveBaseDir, cleanupTime, execTime);
		}
		else {
			LOGGER.info("Archive directory {} will not be cleaned up.  Retention days is set to 0.", archiveDirectory);
		}
	}

	/**
	 * Archive the given array of bytes and store it in the current archive directory under the name given in parameters
	 * 
	 * @param bytes
	 * @return The path to the created file
	 * @throws IOException
	 */
	public Path archive(String fileName, byte[] bytes) throws IOException {
		// The file goes into today's dated subfolder, created on demand; an existing file with the
		// same name is overwritten.
		Path archiveFile = Paths.get(getCurrentArchiveDir().toString(), fileName);
		Files.write(archiveFile, bytes);

		return archiveFile;
	}

	/**
	 * Archive the given array of bytes and store it in the current archive directory under an auto generated name
	 * 
	 * @param fileExtension
	 *            the generated filename extension
	 * @param bytes
	 * @return The path to the created file
	 * @throws IOException
	 */
	public Path archive(String filePrefix, String fileExtension, byte[] bytes) throws IOException {
		// The generated name comes from FileUtils with a null middle argument, and that name is
		// then stored like any other.
		return archive(FileUtils.getUniqueFilename(filePrefix, null, fileExtension), bytes);
	}

	@Override
	public String toString() {
		return "DailyFileArchiver{" + "archiveBaseDir=" + archiveBaseDir + '}';
	}

	/**
	 * Construct the list of directories that need to be deleted based on the retention days configured for the archive
	 * 
	 * @param retentionDate
	 *            The date the retention starts.<br>
	 *            All the folders earlier than this date will be deleted.
	 * @return A List of {@link File} representing the directories to be deleted.
	 */
	protected List<File> getDirectoriesToDelete(Path rootDirectory, LocalDate retentionDate) {
		List<File> results = new ArrayList<File>();

		// Matches names shaped like year-month-day, where the month and day may have one or two
		// digits.
		FileFilter fileFilter = new RegexFileFilter("^(\\d{4})-(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])$");

		// listFiles returns null when the root is missing or cannot be read, so the caller gets an
		// empty list rather than an error.
		File[] list = rootDirectory.toFile().listFiles(fileFilter);

		if (list != null) {
			// The directory is listed a second time here, so a folder added or removed between the
			// two calls can change the result.
			for (File dir : rootDirectory.toFile().listFiles(fileFilter)) {
				// The pattern accepts one- or two-digit months and days, as the regex does. The
				// date must be strictly before retentionDate, so the boundary day is kept.
				if (dir.isDirectory() && LocalDate.parse(dir.getName(), DateTimeFormatter.ofPattern("uuuu-M-d")).isBefore(retentionDate)) {
					results.add(dir);
				}
			}
		}
		return results;
	}

	/**
	 * Get the Runnable Task that will remove old archive directories from the FS
	 * 
	 * @return a Runnable task.
	 */
	private Runnable getCleaningTask() {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// With a retention of 7 on 2024-03-10, folders dated 2024-03-02 and earlier are
				// deleted and 2024-03-03 is kept.
				LocalDate retentionDate = LocalDate.now().minusDays(nbRetentionDays);
				// This lock is on the anonymous Runnable, not on the archiver, so it does not
				// guard against archive() writing at the same time.
				synchronized (this) {
					LOGGER.info("Directory cleaning started.  Removing everything older than {} in {}", retentionDate, archiveBaseDir);

					List<File> dirToDelete = getDirectoriesToDelete(archiveBaseDir, retentionDate);
					if (!dirToDelete.isEmpty()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Directory cleaning: {} directories before {} to delete", dirToDelete.size(), retentionDate.format(DateTimeFormatter.ISO_DATE));
						}

						// delete each day folders
						for (File dir : dirToDelete) {
							try {
								// Deletion is recursive. A failure on one folder is logged and the
								// loop moves on to the next folder.
								org.apache.commons.io.FileUtils.deleteDirectory(dir);
								LOGGER.info("Directory {} has been deleted", dir);
							}
							catch (IOException e) {
								LOGGER.error("Directory cleaning: Failed to delete directory {}: {}", dir, e.getMessage());
							}
						}

						LOGGER.info("Directory cleaning of {} ended", archiveBaseDir);
					}
					else {
						LOGGER.info("Directory cleaning: Nothing before {} to delete in {}", retentionDate.format(DateTimeFormatter.ISO_DATE), archiveBaseDir);
					}
				}
			}
		};

		return task;
	}

	/**
	 * This method will get the path to current archive directory.<br>
	 * As the archive directories are based on the current date, this path may not exist yet; it is then created.
	 * 
	 * @return the path of today's archive directory
	 * 
	 * @throws IOException
	 */
	private Path getCurrentArchiveDir() throws IOException {
		// The folder name is today's date in yyyy-MM-dd format, which is the same format the
		// cleanup expects.
		Path todayPath = Paths.get(this.archiveBaseDir.toString(), LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE));

		// The check and the creation are separate steps, so a concurrent creation of the same
		// folder can make createDirectory throw. The base directory must already exist.
		if (!Files.exists(todayPath)) {
			Files.createDirectory(todayPath);
		}

		return todayPath;
	}
}
