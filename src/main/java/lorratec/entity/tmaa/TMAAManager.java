/*
 * Background entity that keeps a local cache of headers and em files under a size limit. run first
 * removes leftover em files, then loops until the status becomes STOP, checking the cache every
 * few minutes when local copies are kept without TMS. Space checks and eviction share state:
 * computeUsedSpace, triggered by isSpaceNeeded, sets the static byte total and the name of the
 * oldest em file. checkCacheSpace and isOldestEMContainedInDM then read these, so they must run
 * after a fresh computation. Eviction removes the oldest document or em file, one at a time, until
 * the total falls under the limit.
 */
package lorratec.entity.tmaa;

import java.io.File;
import java.util.Date;

import lorratec.db.basicElHeader;
import lorratec.entity.AbstractServerSideEntityManager;
import lorratec.entity.BasicEntity;
import lorratec.generic.RebootThread;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.Language;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class TMAAManager extends AbstractServerSideEntityManager
{
	int storageStatus = NORMAL;

	/**
	 * status starts at CHECK_SPACE_DISK, and only the STOP value ends the loop in run.
	 */
	final static int
		CHECK_SPACE_DISK = 0,
		STOP = 1,
		NORMAL = 2,
		STORAGE_FULL = 3;
		
	static int status = CHECK_SPACE_DISK;

	/**
	 * Percentage of the configured space that the cache may fill before eviction starts.
	 */
	final static int securityRatio = 80;
	/**
	 * Bytes counted by computeUsedSpace; static, so all instances share one total.
	 */
	static float diskSpaceUsed = 0;
	String oldestEmFile = null;
	/**
	 * Minutes between cache checks; 5 gives a sleep of 1000 * 5 * 60 = 300000 ms.
	 */
	int time = 5;
	static long dateT = 0;

	public TMAAManager()
	{
		super("TMAAManager");
	}

	public void run()
	{
		// Start time in milliseconds, kept in a static field.
		dateT = (new Date()).getTime();
		try
		{
			// Any failure of the startup clean, even an Error, is logged and the loop still
			// starts.
			cleanTMAABeforeItStarts();
		}
		catch(Throwable t)
		{
			System_Out_Display.addSaveError("Clean TMAA before it starts");
		}
		while(status != STOP)
		{
			// The cache is only checked when local copies are kept and TMS optimisation is off.
			if (thisLorratecApplication.getProperties("keepLocalCopyOfDoc").compareTo("yes") == 0 && thisLorratecApplication.getProperties("optimizeWithTMS").compareTo("no") == 0)
				this.checkCacheSpace();
			try
			{
				sleep(1000 * time * 60);
			}
			catch(Exception e)
			{
				System_Out_Display.addSaveError("TMAAManager.run: error in sleeping: " + e.toString());
			}
		}
	}
	
	public static void reboot()
	{
		// If starting the reboot thread throws, the entity instance is restarted instead.
		try
		{
			new RebootThread().start();
		}
		catch(Exception e)
		{
			System_Out_Display.addSaveError("DicomListener.checkMaximumSize: error in stoping entity ==> suicide " + e.toString());
			BasicEntity.getInstance().restart();
		}
	}
	
	private void cleanTMAABeforeItStarts()
	{
		String emPath = thisLorratecApplication.getProperties("localEmPath");
		boolean optimiseWithTMS = ("yes".equals(thisLorratecApplication.getProperties("optimizeWithTMS")));
		// localEmPath is used only when it is set and TMS optimisation is on; otherwise the em
		// folder sits under localHeaderPath.
		if((emPath == null) || !optimiseWithTMS)
			emPath = thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em";
		File emDir = new File(emPath);

		if (!emDir.exists())
			return;
		
		String[] emList = emDir.list();
		if (emList == null)
			return;
			
		int i = 0;
		int j = 0;
		File theFile = null;
		String name = null;

		File headerDir = new File(thisLorratecApplication.getProperties("localHeaderPath"));
		String[] headerList = headerDir.list(new ExtOnlyFilter(".header"));

		for(i = 0; i < emList.length; i++)
		{
			// A .tmp entry and the entry with the same name minus .tmp are both deleted; for
			// example, a.tme.tmp also removes a.tme.
			if (emList[i].endsWith(".tmp"))
			{
				theFile = new File(emPath + File.separator + emList[i]);
				theFile.delete();
				name = emList[i].substring(0, emList[i].length() - 4);
				for(j = 0; j < emList.length; j++)
				{
					if (emList[j].compareTo(name) == 0)
					{
						theFile = new File(emPath + File.separator + emList[j]);
						theFile.delete();
					}
				}
			}
			else
			{
				if (!optimiseWithTMS && emList[i].endsWith(".tme"))
				{
					// Dropping three characters keeps the dot, so a.tme becomes a. and matches
					// a.header but not ab.header; a .tme file with no matching header is deleted.
					name = emList[i].substring(0, emList[i].length() - 3);

					boolean found = false;
					for(j = 0; j < headerList.length; j++)
					{
						if (headerList[j].startsWith(name))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						System_Out_Display.addSaveError("TMAAManager.cleanTMAABeforeItStarts: deleting .tme without .header: [" + emList[i] + "]");
						theFile = new File(emPath + File.separator + emList[i]);
						theFile.delete();
					}
				}
			}

		}
		theFile = null;
		name = null;
		emList = null;
	}
	
	public void checkCacheSpace()
	{
		dm oldestDM = null;
		boolean test = false;
			
		// isSpaceNeeded recomputes the total on each pass, so the loop ends once enough has been
		// removed.
		while (this.isSpaceNeeded())
		{
			oldestDM = this.getTheOldestDocument();
			// When the oldest em file belongs to the oldest document, deleting the document covers
			// both; if that fails, its header file is deleted directly.
			if (this.isOldestEMContainedInDM(oldestDM))
			{
				test = this.throwItAway(oldestDM);
				if (test == false)
				{
					File fd = StorageUtilities.getFileFromUrl(oldestDM.getUrl());
					if(fd.delete() == false)
						LorratecDialog.dialog(Language.translate("Cleaning Cache Error"),Language.translate("An error occured during cache cleaning")+"\n"+Language.translate("Please clean the cache manually"),Language.translate("OK"),null,null,LorratecDialog.ICON_ERROR);
				}
			}
			else
			{
				long lastModifiedHeader = 0;
				long lastModifiedEm = 0;
				if (oldestDM == null && oldestEmFile == null)
				{
					continue;
				}
				// A missing side gets a timestamp one above the other so the present side is
				// chosen: with no document the em file looks older and is deleted; with no em file
				// the document is deleted.
				if(oldestDM == null)
					lastModifiedHeader = lastModifiedEm+1;
				else
				{
					if(oldestEmFile == null)
						lastModifiedEm = lastModifiedHeader+1;
					else
					{
						lastModifiedHeader = StorageUtilities.getFileFromUrl(oldestDM.getUrl()).lastModified();
						lastModifiedEm = (new File(thisLorratecApplication.getProperties("localHeaderPath")+File.separator+"em"+File.separator+this.oldestEmFile)).lastModified();
					}
				}
				// Otherwise the older of the two is removed: an em file older than the header is
				// deleted and the loop rechecks space.
				if(lastModifiedEm < lastModifiedHeader)
				{
					File fd = new File(thisLorratecApplication.getProperties("localHeaderPath")+File.separator+"em"+File.separator+this.oldestEmFile);
					if(fd.delete() == false)
						LorratecDialog.dialog(Language.translate("Cleaning Cache Error"),Language.translate("An error occured during cache cleaning")+"\n"+Language.translate("Please clean the cache manually"),Language.translate("OK"),null,null,LorratecDialog.ICON_ERROR);
					continue;
				}
				oldestDM.deleteDocument();
			}
		}
	}

	public boolean isSpaceNeeded()
	{
		this.computeUsedSpace();

		int max = 40;
		
		try
		{
			// A missing or non-numeric spaceForTMAA leaves the default of 40.
			max = Integer.parseInt(thisLorratecApplication.getProperties("spaceForTMAA").trim());
		}
		catch (Exception e)
		{
		}

		// max is read as megabytes at 1000 per step: with the default 40, eviction starts above 40
		// * 80 * 10 = 32000 thousand bytes, that is 80 percent of 40 MB.
		boolean needed = max * securityRatio * 10. < diskSpaceUsed / 1000.;

		System_Out_Display.addSaveMsg("TMAAManager.isSpaceNeeded: "+(max * (float) securityRatio * 10.f) + "   " + (diskSpaceUsed / 1000.));

		return needed;
	}

	public void computeUsedSpace()
	{
		long timeOld = 0;
		// Both results are reset first, so a missing folder yields zero bytes and no oldest em
		// file.
		oldestEmFile = null;
		
		String[] list = null;
		
		diskSpaceUsed = 0;
		
		File f = new File(thisLorratecApplication.getProperties("localHeaderPath"));
		
		if (f.exists())
		{
			try
			{
				list = f.list();
				
				if (list != null)
				{
					for ( String aList : list )
					{
						f = new File(thisLorratecApplication.getProperties("localHeaderPath")+File.separator+aList);
						// Only plain files in the header folder count; the em subfolder is added
						// separately below.
						if (f.isFile())
							diskSpaceUsed += f.length();
					}
				}
			}
			catch(Exception e)
			{
				System_Out_Display.addSaveError("TMAAManager.computeUsedSpace: exception in computeUsedSpace: "+f.toString());
			}
			catch(Error fe)
			{
				System_Out_Display.addSaveError("TMAAManager.computeUsedSpace: Error in computeUsedSpace "+fe.toString());
			}
		}

		f = new File(thisLorratecApplication.getProperties("localHeaderPath")+File.separator+"em");
		
		if (f.exists())
		{
			try
			{
				list = f.list();
				
				if (list != null)
				{
					for ( int i = 0; i < list.length; i++ )
					{
						f = new File(thisLorratecApplication.getProperties("localHeaderPath")+File.separator+"em"+File.separator+list[i]);
						
						// The first entry seeds the minimum; later entries replace it only when
						// strictly older, so ties keep the earlier name.
						if (f.lastModified() < timeOld || i == 0)
						{
							oldestEmFile = list[i];
							timeOld = f.lastModified();
						}
						diskSpaceUsed += f.length();
					}
				}
			}
			catch(Exception e)
			{
				System_Out_Display.addSaveError("TMAAManager.computeUsedSpace: exception in computeUsedSpace: "+f.toString());
			}
			catch(Error fe)
			{
				System_Out_Display.addSaveError("TMAAManager.computeUsedSpace: Error in computeUsedSpace "+fe.toString());
			}
		}

	}

	public dm getTheOldestDocument()
	{
		String[] list = null;
		dm n = null;
		boolean foundDoc = false;
		String current = null;
		
		File f = new File(thisLorratecApplication.getProperties("localHeaderPath"));
		while(foundDoc == false)
		{
			list = new File(thisLorratecApplication.getProperties("localHeaderPath")).list();
			
			if (list == null || list.length == 0)
				return null;

			long lastModified = Long.MAX_VALUE;

			for ( int i = 0; i < list.length; i++ )
			{
				f = new File(thisLorratecApplication.getProperties("localHeaderPath")+File.separator+list[i]);
				// Picks the plain file with the smallest modification time; on ties the first one
				// listed stays.
				if ((f.lastModified() < lastModified || i == 0) && f.isFile())
				{
					lastModified = f.lastModified();
					current = list[i];
				}
			}

			n = new dm();
			boolean test = n.loadFromDisk(current,thisLorratecApplication.getProperties("localHeaderPath")+File.separator);
			// A header that cannot be loaded is deleted and the scan repeats, so the method
			// returns either a loaded document or null once the listing comes back empty.
			if(test == false)
			{
				File fd = new File(thisLorratecApplication.getProperties("localHeaderPath")+File.separator+current);
				if(fd.delete() == false)
					System_Out_Display.addSaveError("TMAAManager.getTheOldest: impossible to delete ["+fd.getAbsolutePath()+"]");
			}
			else
				foundDoc = true;
		}

		return n;
	}
	
	public boolean isOldestEMContainedInDM(dm curr)
	{
		if(curr == null)
			return false;
			
		if(this.oldestEmFile == null)
			return false;
		basicElHeader bel = null;
		boolean result = false;
		for(int i=0;i<curr.getNumberElements();i++)
		{
			bel = curr.getElementsVector().elementAt(i);
			
			// Em files are matched by prefix: a name that starts with any element's id belongs to
			// this document.
			if(oldestEmFile.startsWith(bel.getId()))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	public boolean throwItAway(dm toKill)
	{
		// Nothing to delete counts as success.
		if (toKill == null)
			return true;
			
		try
		{
			// The size is read before deleting and then subtracted from the shared total, so the
			// total reflects the removal until the next recomputation.
			int space = toKill.spaceNeeded();
			
			boolean test = toKill.deleteDocument();
			if (test == false)
				return false;
			diskSpaceUsed = diskSpaceUsed - space;

			return true;
			
		}
		catch(Exception e)
		{
			System_Out_Display.addSaveError("TMAAManager.throwItAway: "+e.toString());
			return false;
		}
		catch(Error fe)
		{
			System_Out_Display.addSaveError("TMAAManager.throwItAway: "+fe.toString());
			return false;
		}
	}
}
