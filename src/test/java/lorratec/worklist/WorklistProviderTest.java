/*
 * Drives the order-matching logic of WorklistProvider through anonymous subclasses whose query
 * methods return fixed lists, so no worklist source is needed. The first test writes a real DICOM
 * file carrying only a study date, builds the expected order from that same image and records the
 * dates compareAndMatch passes to filterMatchingWorklists. The second feeds findNearlyMatchingWk
 * an image without date or accession number and a dated order returned by
 * filterNearlyMatchingWorklists, and expects that order to be kept. Issuer properties and
 * "worklistLink" are set globally before the first match.
 */
package lorratec.worklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.identifier.IssuerManager;
import lorratec.entity.tmaa.Filter;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomFile;

/**
 * tmaa matches a radiograph with its order before the document, and its dose, is stored: a DX image that
 * carries only a study date (no series or acquisition date) is matched on that date.
 */
class WorklistProviderTest {

	@Test
	void matchesAnImageThatHasOnlyAStudyDate(@TempDir Path dir) throws Exception {
		// Three issuers, each "prefix,label,oid" and separated by ";"; the local, global and
		// temporary OIDs below name them.
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME,
				"HOSP,Hospital Id,1.2.250.1;REGION,Other Patient Id,1.2.250.2;TMP,Temporary oid,1.2.250.3");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.GLOBAL_OID_PROPERTY_NAME, "1.2.250.2");
		thisLorratecApplication.setProperty(IssuerManager.TEMP_OID_PROPERTY_NAME, "1.2.250.3");
		// Reloaded after the properties are set, so the issuer map reflects them.
		IssuerManager.getInstance().reloadIssuerMap();
		thisLorratecApplication.setProperty("worklistLink", "yes");

		Attributes attrs = new Attributes();
		attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.1.1");
		attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.826.0.1.3680043.9.9999.23.30.1.1");
		// Only the study date is set: no series or acquisition date exists to match on.
		attrs.setString(Tag.StudyDate, VR.DA, "20261201");
		attrs.setString(Tag.AccessionNumber, VR.SH, "ACC23DX");
		attrs.setString(Tag.Modality, VR.CS, "DX");
		attrs.setString(Tag.PatientName, VR.PN, "DOSE^Xray");
		attrs.setString(Tag.PatientID, VR.LO, "P23DX");
		attrs.setString(Tag.StudyInstanceUID, VR.UI, "1.2.826.0.1.3680043.9.9999.23.30");
		attrs.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.826.0.1.3680043.9.9999.23.30.1");
		File file = dir.resolve("DX1.dcm").toFile();
		try (DicomOutputStream dos = new DicomOutputStream(file)) {
			// File meta information in explicit VR little endian makes a Part 10 file that
			// dicomFile can read back.
			dos.writeDataset(attrs.createFileMetaInformation(UID.ExplicitVRLittleEndian), attrs);
		}
		dicomFile image = new dicomFile(file);
		// Built from the same image, so the order's fields agree with it.
		WkObject order = WkObject.createWkObjectFromMedicalStudy(image);

		List<Calendar> datesSearched = new ArrayList<>();
		WorklistProvider provider = new WorklistProvider() {
			@Override
			protected boolean isReady() {
				return true;
			}

			@Override
			public List<WkDb.WorklistsForAccessionNumber> filterWorklists(WkObject refWko, String wkType, List<String> tags,
					List<String> values, String auxilliaryEntities) {
				return null;
			}

			@Override
			protected List<WkObject> filterMatchingWorklists(WkObject wko, List<Calendar> dates, List<Integer> tagList) {
				// Records the dates asked for, so the test can check which date the match used.
				datesSearched.addAll(dates);
				return List.of(order);
			}

			@Override
			protected List<WkObject> filterNearlyMatchingWorklists(WkObject refWko, boolean forceRequests) {
				return null;
			}
		};
		// Relative path, resolved against the working folder the tests run from.
		Filter filter = new Filter(new File("entity/tmaa/filters/digitalRadiography.filter").getAbsolutePath());

		// assertSame: the very order object from filterMatchingWorklists must come back.
		assertSame(order, provider.compareAndMatch(image, filter, new ArrayList<>(), false));
		assertEquals(1, datesSearched.size());
		// The single searched date comes from the study date 20261201, hence 2026.
		assertEquals(2026, datesSearched.get(0).get(Calendar.YEAR));
	}

	@Test
	void keepsADatedOrderForAnImageWithoutDate() {
		WkObject order = new WkObject();
		order.setAccessionNumber("ACC23NM");
		order.setModality("DX");
		order.setPatientName("NODATE^Image");
		order.setPatientId("P23NM");
		order.setStudyDateAndTime("20261201");
		WorklistProvider provider = new WorklistProvider() {
			{
				// A validity of 120 hours, that is 432,000,000 milliseconds.
				wkDateValidity = 120L * 3600L * 1000L;
			}

			@Override
			public String supressAccentAndLower(String value) {
				return normalizePNSeparations(value, true, -1);
			}

			@Override
			protected boolean isReady() {
				return true;
			}

			@Override
			public List<WkDb.WorklistsForAccessionNumber> filterWorklists(WkObject refWko, String wkType, List<String> tags,
					List<String> values, String auxilliaryEntities) {
				return null;
			}

			@Override
			protected List<WkObject> filterMatchingWorklists(WkObject wko, List<Calendar> dates, List<Integer> tagList) {
				// Exact matching finds nothing, so the result can only come from the nearly
				// matching path.
				return null;
			}

			@Override
			protected List<WkObject> filterNearlyMatchingWorklists(WkObject refWko, boolean forceRequests) {
				return List.of(order);
			}
		};
		WkObject image = new WkObject();
		// No accession number and no study date are set on the image.
		image.setAccessionNumber("");
		image.setModality("DX");
		image.setPatientName("NODATE^Image");
		image.setPatientId("P23NM");

		List<WkObject> found = provider.findNearlyMatchingWk(image, false);
		assertEquals(1, found.size());
		// The dated order survives the filtering although the image has no date to compare with.
		assertEquals("ACC23NM", found.get(0).getAccessionNumber());
	}
}
