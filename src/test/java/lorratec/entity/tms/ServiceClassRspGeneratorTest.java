/*
 * Passes query keys that hold a date range and a time range to createTMRequest, with
 * generateResponse stubbed out. The criterion of type 4 must join the two ranges into one: the
 * start date with the start time, and the end date with the end time.
 */
package lorratec.entity.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.db.TmRequest;
import lorratec.db.TmRequestCriteria;
import lorratec.om.image.dicomHeader;

class ServiceClassRspGeneratorTest {

	@Test
	void studyDateRangeWithStudyTimeRangeGivesOneDateTimeRange() {
		dicomHeader keys = new dicomHeader();
		keys.addTextTLV(0x00080020, "20200101-20200131");
		keys.addTextTLV(0x00080030, "080000-120000");
		ServiceClassRspGenerator generator = new ServiceClassRspGenerator("request.dcm") {
			@Override
			public boolean generateResponse() {
				return true;
			}
		};

		TmRequest request = generator.createTMRequest(keys);

		TmRequestCriteria date = request.getCriterias().stream().filter(c -> c.getType() == 4).findFirst().get();
		// For example, "20200101" and "080000" become "2020-01-01 08:00:00", followed by "*".
		assertEquals("2020-01-01 08:00:00*", date.getCriteria1());
		assertEquals("2020-01-31 12:00:00*", date.getCriteria3());
	}
}
