/*
 * Background daemon thread that checks every FTP destination of a WebFtpPublicationStrategy about
 * once a minute. It marks the strategy's web copy device available or unavailable to match the
 * result. Other threads can stop it with quit or ask for an early check with checkNow. Both notify
 * the monitor that run waits on.
 */
package telvetro.entity.tmpTool.webtool;

import lorratec.util.DateUtilities;
import lorratec.util.FtpDestination;
import lorratec.util.System_Out_Display;

public class FtpWatchdogThread extends Thread
{
	private final WebFtpPublicationStrategy ftpPublicationStrategy;
	private boolean quit;

	public FtpWatchdogThread(WebFtpPublicationStrategy ftpPublicationStrategy)
	{
		super("FtpWatchdogThread");
		quit = false;
		this.ftpPublicationStrategy = ftpPublicationStrategy;
		setDaemon(true);
	}

	@Override
	public void run()
	{
		long ftpVerificationTimeout = DateUtilities.parseDurationProperty("60 sec");
		while (!quit)
		{
			synchronized (this)
			{
				try
				{
					// Waits up to 60 seconds, but wakes sooner when quit or checkNow calls notify.
					// The quit flag is rechecked after waking, so quit never triggers a last
					// check.
					wait(ftpVerificationTimeout);
				}
				catch (InterruptedException interruptedException)
				{
					System_Out_Display.addSaveError(interruptedException);
					break;
				}
			}
			if (quit)
				break;
			checkFtpDestinations();
		}
	}

	/**
	 * Stops at the first destination that fails its test. The device flag and the log message
	 * change only when the result differs from the current availability, so a lasting outage is
	 * logged once.
	 */
	private void checkFtpDestinations()
	{
		boolean isOK = true;
		FtpDestination failedDestination = null;
		for (FtpDestination ftpDestination : ftpPublicationStrategy.getFtpDestinations())
			if (!ftpDestination.testDestination())
			{
				isOK = false;
				failedDestination = ftpDestination;
				break;
			}

		if (ftpPublicationStrategy.getWebCopyDevice().isDeviceAvailable() != isOK)
		{
			if (!isOK)
				System_Out_Display.addSaveMsg((new StringBuilder("Failed to reach the FTP destination ")).append(failedDestination).append(". Change status of TMPTool").toString());
			else
				System_Out_Display.addSaveMsg("All FTP destinations reached. Change status of TMPTool");
			ftpPublicationStrategy.getWebCopyDevice().setDeviceAvailable(isOK);
		}
	}

	public synchronized void quit()
	{
		quit = true;
		notify();
	}

	public synchronized void checkNow()
	{
		notify();
	}
}
