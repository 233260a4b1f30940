/*
 * Builds the full set of column descriptions for a study table by adding nineteen
 * TableColumnDescription entries in the constructor. Each entry passes the same string twice, then
 * a dotted path that begins with study, then an integer from 50 to 140. The paths reach patient
 * fields, exam fields, storage locations, report fields, dates, recipients and the container.
 * Date-valued entries such as birthdate, creation date and acquisition date end their paths in
 * .date. The report date path has no such suffix. Grouping in the constructor follows those
 * subjects.
 */
package lorratec.entity.tmr;

public class DocMMTableColumnCompleteList extends TableColumnDescriptionList 
{
	
	public DocMMTableColumnCompleteList() 
	{
		// Patient entries reach through study.patient to the id, name and birthdate.
		this.addColumnDescription(new TableColumnDescription("Patient Id","Patient Id","study.patient.id",100));
		this.addColumnDescription(new TableColumnDescription("Patient Name","Patient Name","study.patient.name",120));
		this.addColumnDescription(new TableColumnDescription("Patient Birthdate","Patient Birthdate","study.patient.birthdate.date",100));
		
		this.addColumnDescription(new TableColumnDescription("Exam Index","Exam Index","study.examindex",100));
		this.addColumnDescription(new TableColumnDescription("Exam Name","Exam Name","study.name",140));
		this.addColumnDescription(new TableColumnDescription("Exam Type","Exam Type","study.examtype",100));
		this.addColumnDescription(new TableColumnDescription("Description","Description","study.description",140));
		this.addColumnDescription(new TableColumnDescription("Modality","Modality","study.modality",50));
		
		// Compression and the two URL entries describe where and how the study is stored.
		this.addColumnDescription(new TableColumnDescription("Compression","Compression","study.compression",100));
		this.addColumnDescription(new TableColumnDescription("Backup URL","Backup URL","study.urlbackup",100));
		this.addColumnDescription(new TableColumnDescription("URL","URL","study.url",100));
		
		// Read state and report entries use the narrowest and widest widths of the list, 50 and
		// 140.
		this.addColumnDescription(new TableColumnDescription("Read State","Read State","study.readstate",50));
		this.addColumnDescription(new TableColumnDescription("Report Doctor","Report Doctor","study.reportdoctor",120));
		this.addColumnDescription(new TableColumnDescription("Report Comment","Report Comment","study.reportcomment",140));
		this.addColumnDescription(new TableColumnDescription("Report Date","Report Date","study.reportdate",100));
		
		this.addColumnDescription(new TableColumnDescription("Creation Date","Creation Date","study.creationdate.date",100));
		this.addColumnDescription(new TableColumnDescription("Acquisition Date","Acquisition Date","study.acquisitiondate.date",100));
		
		this.addColumnDescription(new TableColumnDescription("Recipients","Recipients","study.recipients",120));
		this.addColumnDescription(new TableColumnDescription("Container TMS","Container TMS","study.containertms",100));
		
	}
	
}
