package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;

/**
 * The report doctors' list tells the lists and combo boxes that show it when it changes.
 */
class ReportDoctorListTest {

	@Test
	void aListShowingTheDoctorsGrowsWhenTheDefaultDoctorIsAdded() {
		thisLorratecApplication.setProperty("defaultReportDoctor", "Doctor Default");
		ReportDoctorList doctors = ReportDoctorList.getInstance();
		JList<?> list = new JList<>(doctors.getListModel());
		int height = list.getPreferredSize().height;

		// not in doctors.xml: added to the list for the session
		doctors.getDefaultReportDoctor();

		assertTrue(list.getPreferredSize().height > height);
	}
}
