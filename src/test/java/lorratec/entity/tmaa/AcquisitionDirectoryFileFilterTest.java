package lorratec.entity.tmaa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The "files.listener.filter" property of tmaa: the files of the acquisition directory that it lets through.
 */
class AcquisitionDirectoryFileFilterTest {

	@Test
	void aTrailingCommaAndSpaceLeaveTheOtherEntriesAlone() {
		// A leading "-" excludes *.part. The empty entry after the trailing ", " must not shut out
		// other files.
		AcquisitionDirectoryFileFilter filter = new AcquisitionDirectoryFileFilter("-\"*.part\", ");

		assertTrue(filter.accept(new File("."), "IM0001.dcm"));
		assertFalse(filter.accept(new File("."), "IM0002.dcm.part"));
	}
}
