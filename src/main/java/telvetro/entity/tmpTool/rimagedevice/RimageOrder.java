/*
 * Sends one burn order to a Rimage publisher through shared folders and waits for the result by
 * watching the files that appear there. burn first writes an edit list of source-to-disc paths and
 * a templated .nwp order file. It then polls the order folder every sleepDelay seconds and maps
 * the files named after the order id to a status, until the order ends, fails, is cancelled or
 * stalls past orderTimeout. On failure it gathers messages from the publisher log and the device.
 * Every path resets the device session, deletes the order's files and detaches this object, so
 * each instance burns once.
 */
package telvetro.entity.tmpTool.rimagedevice;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.util.Condition;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesObjects;

import telvetro.entity.tmpTool.cdtool.BurnException;
import telvetro.entity.tmpTool.cdtool.CdSession;

/**
 * One instance handles one CdSession on one RimageCdDevice; both are read throughout burn and
 * cleared when it finishes.
 */
public class RimageOrder
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private CdSession session;
	private RimageCdDevice device;
	/**
	 * Poll states: 0 means the .nwp order file is still present, 1 means the publisher is working,
	 * and 2 to 4 end the polling loop.
	 */
	private static final int SESSION_START_STATUS = 0;
	protected static final int SESSION_BUSY_STATUS = 1;
	private static final int SESSION_END_STATUS = 2;
	private static final int SESSION_ERROR_STATUS = 3;
	private static final int SESSION_CANCEL_STATUS = 4;
	/**
	 * Seconds between polls; Thread.sleep gets sleepDelay * 1000 milliseconds, so 10 gives a 10
	 * second pause.
	 */
	private int sleepDelay = 10;
	/**
	 * Seconds a status may stay unchanged before the order is treated as failed; zero or less
	 * disables the limit.
	 */
	private int orderTimeout = -1;

	static RimageOrder getOrder(CdSession session, RimageCdDevice device)
	{
		return new RimageOrder(session, device);
	}

	protected RimageOrder(CdSession session, RimageCdDevice device)
	{
		this.session = session;
		this.device = device;
		this.sleepDelay = device.getDefaultSleepDelay();
		this.orderTimeout = device.getDefaultOrderTimeout();
	}

	/**
	 * Blocks the caller until the order finishes. It returns normally only on SESSION_END_STATUS
	 * and throws BurnException for an error, a cancel, a stall or any other failure.
	 */
	void burn() throws BurnException
	{
		int status = SESSION_START_STATUS;
		try
		{
			generateEditListFile();
			generateOrderFile();
			File startOrderFile = getOrderFile();
			// Stays null when orderTimeout is zero or less; every later use is guarded by the same
			// orderTimeout > 0 test.
			Calendar timeout = null;
			if (orderTimeout > 0)
			{
				timeout = Calendar.getInstance();
				timeout.add(Calendar.SECOND, orderTimeout);
			}
			// Makes an unreachable order folder warn only once per outage; the flag resets as soon
			// as a poll can list the folder again.
			boolean isOrderNotFoundErrorReported = false;
			while (status != SESSION_END_STATUS && status != SESSION_ERROR_STATUS && status != SESSION_CANCEL_STATUS)
			{
				Thread.sleep(sleepDelay * 1000);
				File orderFolder = device.getOrderFolder();
				int oldStatus = status;
				try
				{
					// Throwing here sends a vanished folder into the catch below; status keeps its
					// last value and polling goes on.
					if (!orderFolder.exists())
						throw new FileNotFoundException(orderFolder.getAbsolutePath());
					String[] busyFiles = orderFolder.list(new OrderFilenameFilterAdapter(getBusyExtensions()));
					String[] errorFiles = orderFolder.list(new OrderFilenameFilterAdapter(getErrorExtensions()));
					String[] cancelFiles = orderFolder.list(new OrderFilenameFilterAdapter(getCancelExtension()));
					String[] doneFiles = orderFolder.list(new OrderFilenameFilterAdapter(getDoneExtension()));
					if (busyFiles == null || errorFiles == null || cancelFiles == null)
						throw new FileNotFoundException(orderFolder.getAbsolutePath());
					isOrderNotFoundErrorReported = false;
					// Status is chosen in priority order: the order file still present, then busy,
					// error, cancel and done files, then the overridable fallback. For example, a
					// folder holding both <id>.inp1 and <id>.err gives BUSY.
					if (startOrderFile.exists())
						status = SESSION_START_STATUS;
					else
					{
						if (busyFiles.length != 0)
							status = SESSION_BUSY_STATUS;
						else if (errorFiles.length != 0)
							status = SESSION_ERROR_STATUS;
						else if (cancelFiles.length != 0)
							status = SESSION_CANCEL_STATUS;
						else if (doneFiles.length != 0)
							status = SESSION_END_STATUS;
						else
							status = getStatusWhenNoOrderFileFound();
					}
				}
				catch (FileNotFoundException exception)
				{
					if (!isOrderNotFoundErrorReported)
					{
						isOrderNotFoundErrorReported = true;
						System_Out_Display.addSaveError(exception, "Rimage order folder not found");
						session.warn("Rimage order folder not found. Is the Rimage PC still connected?");
					}
				}

				// With orderTimeout 300 and sleepDelay 10, about 30 polls with the same status
				// turn it into SESSION_ERROR_STATUS.
				if (orderTimeout > 0)
				{
					// Any status change restarts the timeout; otherwise a stalled order ends in error
					if (oldStatus != status)
					{
						timeout = Calendar.getInstance();
						timeout.add(Calendar.SECOND, orderTimeout);
					}
					else if (timeout.before(Calendar.getInstance()))
						status = SESSION_ERROR_STATUS;
				}
			}

			// The error text joins the collected messages with ", ", for example "Burn device
			// error (Disk full, Tray empty)", or gives only "Burn device error" when none were
			// found.
			if (status == SESSION_ERROR_STATUS)
			{
				Vector errorMessages = findErrorMessages();
				String errors = "";
				for (Enumeration enumeration = errorMessages.elements(); enumeration.hasMoreElements();)
				{
					if (!errors.equals(""))
						errors += ", ";
					errors += enumeration.nextElement();
				}

				String error = "Burn device error";
				if (!errors.equals(""))
					error += " (" + errors + ")";
				throw new BurnException(error);
			}
			if (status == SESSION_CANCEL_STATUS)
				throw new BurnException("Cancelled by user in the Network Publisher");
		}
		catch (BurnException burnException)
		{
			// BurnException passes through unchanged; any other Throwable, including an
			// InterruptedException from the sleep, is logged and wrapped.
			throw burnException;
		}
		catch (Throwable throwable)
		{
			System_Out_Display.addSaveError(throwable, "RimageOrder.burn");
			throw new BurnException("RimageOrder.burn : " + throwable.toString());
		}
		finally
		{
			// Runs on every outcome, in this order: the device is told the session ended, the
			// order files are deleted, and then the fields are cleared, so getSession and
			// getDevice return null afterwards.
			device.onEndSession(session);
			cleanup();
			session = null;
			device = null;
		}
	}

	/**
	 * Status used when the order file is gone and no status file is present; the base class treats
	 * that as a finished order.
	 */
	protected int getStatusWhenNoOrderFileFound()
	{
		return SESSION_END_STATUS;
	}

	/**
	 * Accepts names that start with the order id and end with one of the given extensions. With no
	 * extensions, it accepts every name starting with the id.
	 */
	private class OrderFilenameFilterAdapter implements FilenameFilter
	{
		private Collection<String> extensions = new ArrayList<>();

		OrderFilenameFilterAdapter()
		{
		}

		OrderFilenameFilterAdapter(String extension)
		{
			extensions.add(extension);
		}

		public OrderFilenameFilterAdapter(Collection<String> extensionsList)
		{
			extensions.addAll(extensionsList);
		}

		@Override
		public boolean accept(File dir, final String name)
		{
			if (!extensions.isEmpty())
			{
				return VectorUtilities.atLeastOne(extensions, new Condition<String>() {
					@Override
					public boolean test(String extension) {
						return name.startsWith(getId()) && name.endsWith(extension);
					}
				});
			}
			else
				return name.startsWith(getId());
		}
	}

	/**
	 * Leading "u" characters are stripped from the id for the list file only, so id "uu42" gives
	 * "42.lst", while the order file stays "uu42.nwp".
	 */
	private File getEditListFile()
	{
		String id = getId();
		while (id.startsWith("u"))
			id = id.substring(1);
		return new File(device.getEditListFolder().getAbsolutePath(), id + ".lst");
	}

	protected File getOrderFile()
	{
		return new File(device.getOrderFolder().getAbsolutePath(), getId() + ".nwp");
	}

	/**
	 * Suffixes the publisher adds to an order file name when the order has failed; any match sets
	 * SESSION_ERROR_STATUS.
	 */
	protected Collection<String> getErrorExtensions()
	{
		return Arrays.asList(new String[]
		{ ".err", ".err0", ".err1", ".err2" });
	}

	private String getCancelExtension()
	{
		return ".can";
	}

	/**
	 * Suffixes that mark an order in progress; they are checked before all other status files.
	 */
	protected Collection<String> getBusyExtensions()
	{
		return Arrays.asList(new String[]
		{ ".inp", ".inp0", ".inp1", ".inp2", ".inp3" });
	}

	protected String getDoneExtension()
	{
		return ".don";
	}

	private File getOrderTemplateFile()
	{
		return device.getDefaultOrderTemplateFile();
	}

	/**
	 * Writes one line per CdFile in the order that getCDFiles returns them. Source directories are
	 * skipped. A missing source still gets a line, but is collected and makes the method throw
	 * after the loop, once every file has been checked.
	 */
	private void generateEditListFile() throws BurnException
	{
		File listFile = getEditListFile();
		Collection<CdSession.CdFile> files = session.getCDFiles();
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(new BufferedWriter(new FileWriter(listFile)));
			List<String> missingFiles = new ArrayList<>();
			for (final CdSession.CdFile cdFile : files)
			{
				String sourceFileName = cdFile.getSource();
				File sourceFile = new File(sourceFileName);
				if (!sourceFile.exists())
					missingFiles.add(sourceFile.getPath());
				// A missing path is not a directory, so it falls through and is still written.
				if (sourceFile.isDirectory())
				{
					if (LOGGER.isDebugEnabled())
					{
						System_Out_Display.addSaveMsg("Warning! Skipping source directory '" + sourceFileName + "'. Reason: not sure it will be accepted by Rimage!");
					}
					continue;
				}
				String destinationFileName = cdFile.getDestination();
				String line = computeEditListFileLine(sourceFileName, destinationFileName);
				writer.println(line);
			}
			if (!missingFiles.isEmpty())
			{
				String missing = StringUtilities.concatenateStrings(missingFiles, "\n");
				throw new BurnException("RimageOrder.generateEditListFile: one or several Files to burn are Missing : " + missing);
			}
		}
		catch (IOException e)
		{
			throw new BurnException("RimageOrder.generateEditListFile: " + e.getMessage());
		}
		finally
		{
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * Gives a quoted destination followed by the quoted source path as the device sees it
	 * remotely. For example, destination "DICOM//IMG1" becomes "\"DICOM/IMG1\" \"<remote
	 * source>\"".
	 */
	protected String computeEditListFileLine(String sourceFileName, String destinationFileName)
	{
		return "\"" + StringUtilities.replace(destinationFileName, "//", "/") + "\" \"" + device.transformLocalToRemoteFile(new File(sourceFileName)) + "\"";
	}

	/**
	 * Sums the byte lengths of the existing regular source files; any Throwable is logged and
	 * gives -1.
	 */
	private long computeDataSize()
	{
		try
		{
			long dataSize = 0L;
			Collection<CdSession.CdFile> files = session.getCDFiles();
			for (final CdSession.CdFile cdFile : files)
			{
				File sourceFile = new File(cdFile.getSource());
				if (!sourceFile.exists())
					continue;
				if (sourceFile.isDirectory())
					continue;
				dataSize += sourceFile.length();
			}

			return dataSize;
		}
		catch (Throwable throwable)
		{
			System_Out_Display.addSaveError(throwable, "RimageCdDevice: Error while trying to compute data size");
			return -1L;
		}
	}

	/**
	 * Fills the order template with the session and remote paths. The .tmp file is then renamed so
	 * that the publisher only ever sees a complete .nwp file.
	 */
	private void generateOrderFile() throws BurnException
	{
		File orderFile = getOrderFile();
		// The order is written to a .tmp file and then renamed, so the publisher never sees a
		// partly written .nwp file; a failed rename ends the burn with an error.
		File orderTempFile = new File(orderFile.getAbsolutePath() + ".tmp");
		File orderTemplateFile = getOrderTemplateFile();
		try
		{
			PropertiesObjects context = new PropertiesObjects();
			context.put(session.getCategory(), session);
			// The session is exposed under its category name and under the empty key, so the
			// template can reach it either way.
			context.put("", session);
			context.put("EditListFile", device.transformLocalToRemoteFile(getEditListFile()));
			// A missing label or label data file becomes an empty string rather than a path.
			context.put("LabelFile", session.getLabelFile() != null ? device.transformLocalToRemoteFile(session.getLabelFile()).getAbsolutePath() : "");
			context.put("LabelDataFile", session.getLabelDataFile() != null ? device.transformLocalToRemoteFile(session.getLabelDataFile()).getAbsolutePath() : "");
			long dataSize = computeDataSize();
			// DataSize is given in whole kilobytes, so 5000 bytes gives 4. A total of zero, or an
			// error in computeDataSize, gives -1.
			context.put("DataSize", dataSize > 0L ? dataSize / 1024L : -1L);
			FileTemplate template = new FileTemplate(context);
			template.generateFromFileToFile(orderTempFile, orderTemplateFile);
		}
		catch (FileTemplateException exception)
		{
			throw new BurnException("RimageOrder.generateOrderFile: " + exception.getMessage());
		}
		if (!orderTempFile.renameTo(orderFile))
			throw new BurnException("RimageOrder.generateOrderFile: cannot rename " + orderTempFile.getAbsolutePath() + " to " + orderFile.getAbsolutePath());
	}

	public int getOrderTimeout()
	{
		return orderTimeout;
	}

	public String getId()
	{
		return session.getShortId();
	}

	/**
	 * Deletes every file in the order folder whose name starts with the order id, whatever its
	 * extension. Errors are only logged, so cleanup never breaks the finally block in burn.
	 */
	protected void cleanup()
	{
		try
		{
			if (device.getOrderFolder().exists())
			{
				String[] files = device.getOrderFolder().list(new OrderFilenameFilterAdapter());
				for (String file : files)
					new File(device.getOrderFolder(), file).delete();
			}
		}
		catch (Throwable throwable)
		{
			System_Out_Display.addSaveError(throwable, "Error while cleaning up Rimage orders");
		}
	}

	/**
	 * Collects matching lines from the publisher log first and then the device's own errors for
	 * this id. If the log cannot be read, only the device errors are returned.
	 */
	protected Vector findErrorMessages()
	{
		Vector result = new Vector();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(device.getNetworkPublisherLogFile()));
			String orderId = getId();
			String line;
			int index;
			while ((line = reader.readLine()) != null)
				if ((index = line.indexOf(orderId)) >= 0)
				{
					// Keeps the text after the first ":" that follows the id, or everything after
					// the id when there is no colon. For example, with id "A7", the line "order A7
					// : Disk full" yields " Disk full".
					index += orderId.length();
					int dotIndex = line.indexOf(":", index);
					if (dotIndex >= 0)
						dotIndex++;
					result.addElement(line.substring(dotIndex >= 0 ? dotIndex : index));
				}
		}
		catch (IOException exception)
		{
			System_Out_Display.addSaveError(exception, "Impossible to read Rimage network publisher log file " + device.getNetworkPublisherLogFile());
		}
		finally
		{
			if (reader != null)
				try
				{
					reader.close();
				}
				catch (Throwable throwable)
				{
				}
		}
		Vector serverErrors = device.getErrors(getId());
		for (Enumeration serverErrorsEnum = serverErrors.elements(); serverErrorsEnum.hasMoreElements();)
		{
			String error = (String) serverErrorsEnum.nextElement();
			result.addElement(error);
		}
		return result;
	}

	public CdSession getSession()
	{
		return session;
	}

	public RimageCdDevice getDevice()
	{
		return device;
	}
}
