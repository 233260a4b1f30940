package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.gui.FileImageInstanceLoader;
import lorratec.om.structuredReport.gui.ImageInstanceLoader;
import lorratec.util.BoundedRangeModelComposition;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;
import lorratec.util.ProgressModel;

/**
 * Image instance loader of the files brought by a query/retrieve window: the instances are looked
 * for among the retrieved files, and those missing (images referenced by a structured report, for
 * example) are retrieved one by one (C-MOVE at image level) into a directory of this loader,
 * deleted by {@link #clean()}.
 */
public class QueryRetrieveImageInstanceLoader implements ImageInstanceLoader
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private final QueryRetrieveSCUOpen queryRetrieve;
	/** the instances retrieved by this loader, created on first download */
	private File downloadDir = null;

	public QueryRetrieveImageInstanceLoader(QueryRetrieveSCUOpen queryRetrieve)
	{
		this.queryRetrieve = queryRetrieve;
	}

	@Override
	public boolean download(Vector dicomHeaders, ProgressModel progressModel, ICancelMonitor cancelMonitor)
	{
		List missing = findFiles(dicomHeaders, null, cancelMonitor).missing;
		boolean success = true;
		for (int i = 0; i < missing.size() && (cancelMonitor == null || !cancelMonitor.isCanceled()); i++)
		{
			if (progressModel != null)
			{
				// The value is set before each retrieval, in integer arithmetic. For a range of 0
				// to 100 with 4 missing, it goes 0, 25, 50, 75, then to the maximum once done.
				progressModel.setValue(progressModel.getMinimum() + i * (progressModel.getMaximum() - progressModel.getMinimum()) / missing.size());
			}
			// "&=" still calls retrieve after a failure, so every missing instance is tried.
			success &= retrieve((dicomHeader) missing.get(i), cancelMonitor);
		}
		if (progressModel != null)
		{
			progressModel.setValue(progressModel.getMaximum());
		}
		// A second search checks that every instance is now found, whatever the transfers
		// reported.
		return success && (cancelMonitor == null || !cancelMonitor.isCanceled()) && findFiles(dicomHeaders, null, cancelMonitor).missing.isEmpty();
	}

	@Override
	public boolean open(Vector dicomHeaders, ProgressModel progressModel, ICancelMonitor cancelMonitor)
	{
		BoundedRangeModelComposition composition = new BoundedRangeModelComposition(progressModel);
		ProgressModel findModel = composition.getNewSubprogressModel(20);
		ProgressModel displayModel = composition.getNewSubprogressModel(80);
		Found found = findFiles(dicomHeaders, findModel, cancelMonitor);
		if (found.files.isEmpty())
		{
			// When no file is found, this succeeds only if no instance was asked for.
			return dicomHeaders.isEmpty();
		}
		// Found files are shown even when some are missing, but the result is then false.
		return FileImageInstanceLoader.displayDicomFiles(found.files, queryRetrieve.getMovedFilesDirectory(), this, displayModel, cancelMonitor) && found.missing.isEmpty();
	}

	/**
	 * Deletes the instances retrieved by this loader.
	 */
	@Override
	public void clean()
	{
		if (downloadDir != null)
		{
			try
			{
				FileUtilities.deleteDirectory(downloadDir, null, false);
				// Cleared only once deleted, so a failed deletion is tried again by the next
				// clean.
				downloadDir = null;
			}
			catch (IOException e)
			{
				LOGGER.error("Failed to delete temporary directory " + downloadDir, e);
			}
		}
	}

	/** the files found for a list of headers and the headers that no file matches */
	private static class Found
	{
		final Vector files = new Vector();
		final List missing = new ArrayList();
	}

	/**
	 * Looks for the instances among the retrieved files, then among those of this loader.
	 */
	private Found findFiles(Vector dicomHeaders, ProgressModel progressModel, ICancelMonitor cancelMonitor)
	{
		Found found = new Found();
		List notInMoved = new ArrayList();
		found.files.addAll(FileImageInstanceLoader.findDicomFilesFromInstanceUids(dicomHeaders, queryRetrieve.getMovedFilesDirectory(), notInMoved, progressModel, cancelMonitor));
		// The loader's directory is searched only for what the retrieved files lack, and its
		// misses go straight into found.missing.
		if (downloadDir != null && !notInMoved.isEmpty())
		{
			found.files.addAll(FileImageInstanceLoader.findDicomFilesFromInstanceUids(new Vector(notInMoved), downloadDir, found.missing, null, cancelMonitor));
		}
		else
		{
			found.missing.addAll(notInMoved);
		}
		return found;
	}

	/**
	 * Retrieves one instance from the peer of the query/retrieve window and moves what arrived
	 * into the directory of this loader.
	 */
	private boolean retrieve(dicomHeader reference, ICancelMonitor cancelMonitor)
	{
		List<String> keys = new ArrayList<>();
		// Study, series and SOP instance UIDs; empty ones are left out of the keys.
		addKey(keys, reference, 0x0020000D);
		addKey(keys, reference, 0x0020000E);
		addKey(keys, reference, 0x00080018);
		try
		{
			if (!queryRetrieve.move("IMAGE", keys, cancelMonitor))
			{
				return false;
			}
			// Created only after a successful transfer.
			if (downloadDir == null)
			{
				downloadDir = FileUtilities.createTempDirectory(new File(thisLorratecApplication.getProperties("localTempPath")), "move_");
			}
			// Every file lying in either directory is moved, not only those of this instance. A
			// file of the same name already moved is replaced.
			for (File sourceDir : new File[] { QueryRetrieveSCUOpen.getQRMovePath(), queryRetrieve.getQRWorkingDirectory() })
			{
				File[] files = sourceDir.listFiles(File::isFile);
				for (File file : files)
				{
					Files.move(file.toPath(), new File(downloadDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.error("Impossible to retrieve instance " + keys, e);
			return false;
		}
	}

	private static void addKey(List<String> keys, dicomHeader reference, int tag)
	{
		String value = StringUtils.trimToEmpty(reference.getTLVString(tag));
		if (!value.isEmpty())
		{
			keys.add(String.format("%04X,%04X", tag >>> 16, tag & 0xFFFF) + "=" + value);
		}
	}
}
