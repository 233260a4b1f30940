package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * tms locks the files it stores and moves (Storage, upload) with FileLock; a thread asking for a busy file waits
 * until its owner unlocks it.
 */
class FileLockTest {

	@TempDir
	Path tmp;

	@Test
	void ownerUnlockingWhileTheRequesterQueuesWakesTheRequester() throws Exception {
		FileLock fileLock = new FileLock();
		fileLock.setMaxTimeOut(60);
		File file = tmp.resolve("doc.bin").toFile();
		fileLock.lockFile(file);
		Thread requester = new Thread(() -> {
			try {
				fileLock.lockFile(file);
			} catch (InterruptedException e) {
				// stopped by the test
			}
		});
		boolean unlocked = false;
		// The requester found the file busy and is held on its way to the waiting list.
		synchronized (fileLock.threadsWaitingForLock) {
			requester.start();
			while (requester.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			// The owner unlocks as soon as the lock table is free.
			Thread owner = new Thread(() -> {
				synchronized (fileLock.allLocks) {
				}
			});
			owner.start();
			owner.join(1000);
			if (!owner.isAlive()) {
				fileLock.unlockFile(file);
				unlocked = true;
			}
		}
		if (!unlocked) {
			fileLock.unlockFile(file);
		}
		requester.join(5000);
		boolean stillWaiting = requester.isAlive();
		requester.interrupt();
		assertFalse(stillWaiting);
	}

	@Test
	void aRequestMadeWhileTheWokenWaiterResumesFindsTheFileBusy() throws Exception {
		FileLock fileLock = new FileLock();
		fileLock.setMaxTimeOut(60);
		File file = tmp.resolve("doc.bin").toFile();
		fileLock.lockFile(file);
		Thread waiter = new Thread(() -> {
			try {
				fileLock.lockFile(file);
			} catch (InterruptedException e) {
				// stopped by the test
			}
		});
		waiter.start();
		while (waiter.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		Thread third = new Thread(() -> {
			try {
				fileLock.lockFile(file);
			} catch (InterruptedException e) {
				// stopped by the test
			}
		});
		boolean thirdGotTheLock;
		// The woken waiter is held on its way out of the waiting list while a third thread asks for the file.
		synchronized (fileLock.threadsWaitingForLock) {
			fileLock.unlockFile(file);
			while (waiter.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			third.start();
			third.join(1000);
			thirdGotTheLock = !third.isAlive();
		}
		waiter.join(5000);
		assertFalse(waiter.isAlive());
		fileLock.unlockFile(file);
		third.join(5000);
		third.interrupt();
		assertFalse(thirdGotTheLock);
	}
}
