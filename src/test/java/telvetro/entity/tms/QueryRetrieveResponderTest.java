/*
 * Checks, from file names alone, that QueryRetrieveResponder claims FIND, move, GET and WKFIND
 * request files from the shared folder. It refuses storage-commit files, which
 * StorageCommitResponder's static check takes instead.
 */
package telvetro.entity.tms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The two back-ends share the request folder; each takes only its own request files, by name.
 */
class QueryRetrieveResponderTest {

	@Test
	void eachResponderTakesItsOwnRequests() {
		QueryRetrieveResponder qr = new QueryRetrieveResponder();

		assertTrue(qr.isInScope("/qr/FIND6048_1797090384393.dcm"));
		assertTrue(qr.isInScope("/qr/move12_1.dcm"));
		assertTrue(qr.isInScope("/qr/GET3.dcm"));
		assertTrue(qr.isInScope("/qr/WKFIND4.dcm"));
		// The same STORAGE_COMMIT file is refused here and accepted by the check on the next line,
		// so no file goes to both.
		assertFalse(qr.isInScope("/qr/STORAGE_COMMIT_1.dcm"));
		assertTrue(StorageCommitResponder.isStorageCommit(new File("/qr/STORAGE_COMMIT_1.dcm")));
		assertFalse(StorageCommitResponder.isStorageCommit(new File("/qr/FIND1.dcm")));
	}
}
