/*
 * Orders full report templates by name through a shared VectorUtilities.StringComparator, treating
 * two templates with equal ids as equal whatever their names.
 */
package lorratec.fullReport.templates;

import java.util.Comparator;

import lorratec.util.VectorUtilities;

public class TemplateComparator implements Comparator<FullReportTemplate> {

	private static final VectorUtilities.StringComparator stringComparator = new VectorUtilities.StringComparator(true);

	@Override
	public int compare(FullReportTemplate t1, FullReportTemplate t2) {
		if (t1.getId().equals(t2.getId())) {
			return 0;
		}
		return stringComparator.compare(t1.getName(), t2.getName());
	}

}
