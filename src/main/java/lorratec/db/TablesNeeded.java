/*
 * Turns a set of table flags into the FROM and WHERE pieces of a search query. Callers set the
 * package-private flags first, then call createSqlFrom and createJoins. Both methods read the same
 * flags, so every flag must be set before either call. createSqlFrom may move one lookup table to
 * the front with STRAIGHT_JOIN. To decide, it asks fewResultsEnoughToStraightJoin, which runs a
 * COUNT query through the store to see whether that table's criterion matches few rows.
 */
package lorratec.db;

import java.sql.ResultSet;
import java.util.List;

import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

/**
 * Class for joins with "jointure explicite" = WHERE join conditions
 */
class TablesNeeded
{

	/**
	 * Used only to run the COUNT queries of fewResultsEnoughToStraightJoin.
	 */
	private final LorratecDatabaseStoreInterface tSql;

	/**
	 * Callers in this package set each flag directly, and each starts false. A true flag adds its
	 * table to FROM and, for most tables, an equality join to WHERE.
	 */
	boolean elementTableNeeded;

	boolean documentTableNeeded;

	boolean patientTableNeeded;

	/**
	 * Read only when patientTableNeeded is also true, as a LEFT JOIN on Patient.
	 */
	boolean personIdTableNeeded;

	boolean mediaTableNeeded;

	boolean dicomInstanceTableNeeded;

	/**
	 * Joined in WHERE only when createJoins is also called with includeTempTableInJoins;
	 * createSqlFrom never lists tempMMel itself.
	 */
	boolean tempMMelTableNeeded;

	boolean joinElLabelTableNeeded;

	boolean descriptionTableNeeded;

	boolean perfPhysTableNeeded;

	boolean ordPhysTableNeeded;

	boolean examTypeTableNeeded;

	boolean examOrientTableNeeded;

	boolean seriesDescTableNeeded;

	boolean studyDescTableNeeded;

	boolean reportCommentTableNeeded;

	/**
	 * The message, recipient and note flags add LEFT JOINs with their own ON clauses, so
	 * createJoins writes no condition for them.
	 */
	boolean messageTableNeeded;

	boolean noteTableNeeded;

	boolean messageRecipientTableNeeded;

	TablesNeeded(LorratecDatabaseStoreInterface lorratecSQL) {
		tSql = lorratecSQL;
	}

	/**
	 * join part of the sql
	 * 
	 * @param condition
	 * @param listOfFields
	 * @param includeTempTableInJoins
	 * @return the WHERE clause with the join conditions
	 */
	public String createJoins(StringBuilder condition, List<String> listOfFields, boolean includeTempTableInJoins) {
		// The caller's condition comes first. Every join piece starts with "AND " and ends with a
		// space, so a non-empty condition must end with a space. An empty condition leaves a
		// leading AND, which is stripped at the end.
		StringBuffer sbTmpString1 = new StringBuffer("WHERE ");
		sbTmpString1.append(condition);
		if (elementTableNeeded && documentTableNeeded) {
			sbTmpString1.append("AND JoinDocEl.elI=MMel.elI ");
		}
		if (documentTableNeeded) {
			sbTmpString1.append("AND MMdoc.docI=JoinDocEl.docI ");
		}
		if (patientTableNeeded && (elementTableNeeded || documentTableNeeded)) {
			sbTmpString1.append("AND Patient.patientI=MMel.patientI ");
		}
		if (mediaTableNeeded) {
			sbTmpString1.append("AND MMel.elID=ElementMedia.elID ");
		}
		if (tempMMelTableNeeded && includeTempTableInJoins) {

			// Each "table.field" entry becomes table.field=tempMMel.field inside one parenthesised
			// group, and entries that do not split into exactly two parts on the dot are skipped.
			// For ["MMel.elI", "MMel.patientI"] the text is "AND (MMel.elI=tempMMel.elI AND
			// MMel.patientI=tempMMel.patientI)".
			if (listOfFields != null) {
				sbTmpString1.append("AND (");
				int tok = 0;
				for (String field : listOfFields) {
					String[] split = field.split("\\.");
					if (split.length != 2) {
						continue;
					}
					String fieldName = split[1];
					// tok counts only the kept entries, so AND goes between entries and never
					// before the first.
					if (++tok > 1) {
						sbTmpString1.append(" AND ");
					}

					sbTmpString1.append(field).append("=tempMMel.").append(fieldName);
				}
				sbTmpString1.append(")");
			}
		}
		if (dicomInstanceTableNeeded && (elementTableNeeded || documentTableNeeded)) {
			sbTmpString1.append("AND MMel.elI=DicomInstance.elI ");
		}
		if (perfPhysTableNeeded) {
			sbTmpString1.append("AND MMel.perfPhysI=MM_PerfPhys.perfPhysI ");
		}
		if (descriptionTableNeeded) {
			sbTmpString1.append("AND MMel.descriptionI=MM_description.descriptionI ");
		}
		if (ordPhysTableNeeded) {
			sbTmpString1.append("AND MMel.ordPhysI=MM_OrdPhys.ordPhysI ");
		}
		if (examTypeTableNeeded) {
			sbTmpString1.append("AND MMel.examTypeI=MM_ExamType.examTypeI ");
		}
		if (examOrientTableNeeded) {
			sbTmpString1.append("AND MMel.examOrientI=MM_ExamOrient.examOrientI ");
		}
		if (seriesDescTableNeeded) {
			sbTmpString1.append("AND MMel.seriesDescI=MM_seriesDescription.seriesDescI ");
		}
		if (studyDescTableNeeded) {
			sbTmpString1.append("AND MMel.studyDescI=MM_studyDescription.studyDescI ");
		}
		if (reportCommentTableNeeded) {
			sbTmpString1.append("AND MMel.repComI=MM_ReportComment.repComI ");
		}

		// With an empty condition and only documentTableNeeded, "WHERE AND
		// MMdoc.docI=JoinDocEl.docI " becomes "WHERE  MMdoc.docI=JoinDocEl.docI ". The nine
		// characters "WHERE AND" are cut, and the space after them stays.
		String tmpString = sbTmpString1.toString();
		// remove a leading "AND " right after "WHERE "
		if (tmpString.toString().startsWith("WHERE AND"))
			tmpString = "WHERE " + tmpString.substring(9);

		return tmpString;
	}

	/**
	 * Creates the "FROM" part of the SQL request
	 * 
	 * @param straightJoinsAllowed
	 *            If true, one of the description tables may be put first with a STRAIGHT_JOIN.
	 * @return the FROM clause
	 * @throws NoDBconnectionException
	 * @throws LorratecDBException
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("boxing")
	public String createSqlFrom(TmRequest request, boolean isUserAllowedToSeeAllImages, boolean straightJoinsAllowed) throws IllegalArgumentException,
			LorratecDBException, NoDBconnectionException {
		// sqlFrom gets MMel and the directly joined tables. sqlFromAfterMMel collects the lookup
		// tables not chosen for STRAIGHT_JOIN and is added at the end.
		StringBuffer sqlFrom = new StringBuffer();
		StringBuffer sqlFromAfterMMel = new StringBuffer();
		boolean firstStraightJoinDone = false;
		// firstStraightJoinDone allows at most one STRAIGHT_JOIN per query. Presetting it to true
		// turns the feature off when it is not allowed, when a patient criterion is present, or
		// when the report status is non-zero.
		if (!straightJoinsAllowed || (request.getCriterion("study.patient*") != null) || (request.getReportStatus() != 0)) {
			firstStraightJoinDone = true; // no STRAIGHT_JOIN in these cases
		}

		// Each table is added with a leading comma, and the stray commas are removed once the
		// string is complete.
		if (elementTableNeeded) {
			sqlFrom.append(", MMel");
		}
		if (messageTableNeeded) {
			sqlFrom
					.append(" LEFT JOIN JoinMessageEl ON (MMel.elI=JoinMessageEl.elI) LEFT JOIN MM_Message ON (JoinMessageEl.messageI=MM_Message.messageI)");
		}
		// The recipient join references MM_Message, which only the message flag brings in, so this
		// flag needs messageTableNeeded too.
		if (messageRecipientTableNeeded) {
			sqlFrom.append(" LEFT JOIN MM_MessageRecipient ON (MM_MessageRecipient.messageI=MM_Message.messageI)");
		}
		if (noteTableNeeded) {
			sqlFrom.append(" LEFT JOIN JoinNoteEl ON (MMel.elI=JoinNoteEl.elI) LEFT JOIN MM_Note ON (JoinNoteEl.noteI=MM_Note.noteI)");
		}
		if (joinElLabelTableNeeded) {
			sqlFrom.append(" LEFT JOIN JoinElLabel ON MMel.elI=JoinElLabel.elI ");
		}
		// Result types 4 and 5 leave JoinDocEl out of FROM, but MMdoc is still added.
		if (documentTableNeeded && request.getResultType() != 4 && request.getResultType() != 5) {
			sqlFrom.append(", JoinDocEl");
		}
		if (documentTableNeeded) {
			sqlFrom.append(", MMdoc");
		}
		if (patientTableNeeded) {
			sqlFrom.append(", Patient");
			if (personIdTableNeeded) {
				sqlFrom.append(" LEFT JOIN PersonIdentifier USING (patientI)");
			}
		}
		if (mediaTableNeeded) {
			sqlFrom.append(", ElementMedia");
		}
		if (dicomInstanceTableNeeded) {
			sqlFrom.append(", DicomInstance");
		}
		// Lookup tables are tried in this order: PerfPhys, studyDescription, ReportComment,
		// ExamOrient, OrdPhys, seriesDescription, ExamType, description. The first one whose
		// criterion is absent or not reversed, and which matches fewer than 20 rows, goes first
		// with STRAIGHT_JOIN. Later ones are listed normally.
		if (perfPhysTableNeeded) {
			if (!firstStraightJoinDone
					&& ((request.getCriterion("study.performingphysician") == null) || !request.getCriterion("study.performingphysician")
							.isReverseTest()) && fewResultsEnoughToStraightJoin(request.getCriterion("study.performingphysician"))) {
				// Prepending leaves "MM_PerfPhys STRAIGHT_JOIN , MMel, ..." and the cleanup below
				// turns it into "MM_PerfPhys STRAIGHT_JOIN MMel, ...".
				sqlFrom.insert(0, "MM_PerfPhys STRAIGHT_JOIN ");
				firstStraightJoinDone = true;
			} else {
				// Unlike the other lookup tables, a MM_PerfPhys that does not go first is appended
				// straight to sqlFrom rather than to sqlFromAfterMMel.
				sqlFrom.append(", MM_PerfPhys");
			}
		}
		if (studyDescTableNeeded) {
			if (!firstStraightJoinDone
					&& ((request.getCriterion("study.studydescription") == null) || !request.getCriterion("study.studydescription").isReverseTest())
					&& fewResultsEnoughToStraightJoin(request.getCriterion("study.studydescription"))) {
				sqlFrom.insert(0, "MM_studyDescription STRAIGHT_JOIN ");
				firstStraightJoinDone = true;
			} else {
				sqlFromAfterMMel.append(", MM_studyDescription");
			}
		}

		if (reportCommentTableNeeded) {
			if (!firstStraightJoinDone
					&& ((request.getCriterion("study.reportcomment") == null) || !request.getCriterion("study.reportcomment").isReverseTest())
					&& fewResultsEnoughToStraightJoin(request.getCriterion("study.reportcomment"))) {
				sqlFrom.insert(0, "MM_ReportComment STRAIGHT_JOIN ");
				firstStraightJoinDone = true;
			} else {
				sqlFromAfterMMel.append(", MM_ReportComment");
			}
		}
		if (examOrientTableNeeded) {
			if (!firstStraightJoinDone
					&& ((request.getCriterion("study.examorientation") == null) || !request.getCriterion("study.examorientation").isReverseTest())
					&& fewResultsEnoughToStraightJoin(request.getCriterion("study.examorientation"))) {
				sqlFrom.insert(0, "MM_ExamOrient STRAIGHT_JOIN ");
				firstStraightJoinDone = true;
			} else {
				sqlFromAfterMMel.append(", MM_ExamOrient");
			}
		}

		if (ordPhysTableNeeded) {
			if (!firstStraightJoinDone
					&& ((request.getCriterion("study.orderingphysician") == null) || !request.getCriterion("study.orderingphysician").isReverseTest())
					&& fewResultsEnoughToStraightJoin(request.getCriterion("study.orderingphysician"))) {
				sqlFrom.insert(0, "MM_OrdPhys STRAIGHT_JOIN ");
				firstStraightJoinDone = true;
			} else {
				sqlFromAfterMMel.append(", MM_OrdPhys");
			}
		}
		if (seriesDescTableNeeded) {
			if (!firstStraightJoinDone
					&& ((request.getCriterion("study.seriesdescription") == null) || !request.getCriterion("study.seriesdescription").isReverseTest())
					&& fewResultsEnoughToStraightJoin(request.getCriterion("study.seriesdescription"))) {
				sqlFrom.insert(0, "MM_seriesDescription STRAIGHT_JOIN ");
				firstStraightJoinDone = true;
			} else {
				sqlFromAfterMMel.append(", MM_seriesDescription");
			}
		}

		if (examTypeTableNeeded) {
			if (!firstStraightJoinDone && ((request.getCriterion("study.examtype") == null) || !request.getCriterion("study.examtype").isReverseTest())
					&& fewResultsEnoughToStraightJoin(request.getCriterion("study.examtype"))) {
				sqlFrom.insert(0, "MM_ExamType STRAIGHT_JOIN ");
				firstStraightJoinDone = true;
			} else {
				sqlFromAfterMMel.append(", MM_ExamType");
			}
		}
		if (descriptionTableNeeded) {
			if (!firstStraightJoinDone

			&& ((request.getCriterion("study.description") == null) || !request.getCriterion("study.description").isReverseTest())
					&& fewResultsEnoughToStraightJoin(request.getCriterion("study.description"))) {
				sqlFrom.insert(0, "MM_description STRAIGHT_JOIN ");
				firstStraightJoinDone = true;
			} else {
				sqlFromAfterMMel.append(", MM_description");
			}

		}
		// append the tables that come after MMel
		if (sqlFromAfterMMel.length() > 0) {
			// sqlFromAfterMMel already starts with ", ", so this gives ", , MM_ExamType", which is
			// collapsed to ", MM_ExamType" below.
			sqlFrom.append(", " + sqlFromAfterMMel);
		}
		// join with user elements
		if (request.getResultType() != 4 && !isUserAllowedToSeeAllImages) {
			sqlFrom.append(", ElUserAccess");
		}
		String stringSqlFrom = "FROM " + sqlFrom.append(" ").toString();
		// "FROM , MMel, Patient " becomes "FROM MMel, Patient ": the six characters "FROM ," are
		// dropped and "FROM" is put back.
		if (stringSqlFrom.startsWith("FROM ,")) {
			stringSqlFrom = "FROM" + stringSqlFrom.substring(6);
		}
		if (stringSqlFrom.contains("STRAIGHT_JOIN ,")) {
			stringSqlFrom = StringUtilities.replace(stringSqlFrom, "STRAIGHT_JOIN ,", "STRAIGHT_JOIN");
		}
		if (stringSqlFrom.contains(", ,")) {
			stringSqlFrom = StringUtilities.replace(stringSqlFrom, ", ,", ",");
		}
		return stringSqlFrom;
	}

	/**
	 * Is the "from table" field in criterion containing a consistent amount of data (a few values)? If yes, STRAIGHT_JOIN should be faster.
	 * 
	 * @param criterion
	 * @return true if there is only a few values
	 */
	private boolean fewResultsEnoughToStraightJoin(TmRequestCriteria criterion) {
		if (criterion == null) {
			// no criterion on this table
			return true;
		}
		// LorratecSqlHelper builds the count condition from the criterion's type, its second value
		// and its reverse flag, against the criterion's own table and column.
		String dbField = criterion.getTypeDefinition().getDbField();
		StringBuffer sb = new StringBuffer("SELECT COUNT(*) FROM ").append(criterion.getTypeDefinition().getDbTable()).append(" WHERE ");
		LorratecSqlHelper.appendToQueryEqualLike(sb, "", criterion.getType(), criterion.getTypeDefinition().getDbTable() + "." + dbField, criterion
				.getCriteria2(), criterion.isReverseTest());
		try {
			ResultSet rs = tSql.executeQuery(sb.toString());
			if (rs.next()) {
				int nbResults = rs.getInt(1);
				// 19 matching rows still allow STRAIGHT_JOIN; 20 or more do not.
				if (nbResults >= 20) {
					return false; // too many values, do not use STRAIGHT_JOIN
				} else {
					return true;
				}
			}
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t, "LorratecSQL.fewResultsEnoughToStraightJoin(" + criterion + ") ==> no STRAIGHT_JOIN");
		}
		return false; // no result : do not use STRAIGHT_JOIN
	}

	@Override
	public String toString() {
		String s = "";
		if (elementTableNeeded) {
			s += " elementTableNeeded";
		}
		if (documentTableNeeded) {
			s += " documentTableNeeded";
		}
		if (patientTableNeeded) {
			s += " patientTableNeeded";
			if (personIdTableNeeded) {
				s += "personIdTableNeeded";
			}
		}
		if (mediaTableNeeded) {
			s += " mediaTableNeeded";
		}
		if (dicomInstanceTableNeeded) {
			s += " dicomInstanceTableNeeded";
		}
		if (tempMMelTableNeeded) {
			s += " tempMMelTableNeeded";
		}
		if (joinElLabelTableNeeded) {
			s += " joinElLabelTableNeeded";
		}
		if (descriptionTableNeeded) {
			s += " descriptionTableNeeded";
		}
		if (perfPhysTableNeeded) {
			s += " perfPhysTableNeeded";
		}
		if (ordPhysTableNeeded) {
			s += " ordPhysTableNeeded";
		}
		if (examTypeTableNeeded) {
			s += " examTypeTableNeeded";
		}
		if (examOrientTableNeeded) {
			s += " examOrientTableNeeded";
		}
		if (seriesDescTableNeeded) {
			s += " seriesDescTableNeeded";
		}
		if (studyDescTableNeeded) {
			s += " studyDescTableNeeded";
		}
		if (reportCommentTableNeeded) {
			s += " reportCommentTableNeeded";
		}
		if (messageTableNeeded) {
			s += " messageTableNeeded";
		}
		if (noteTableNeeded) {
			s += " noteTableNeeded";
		}
		if (messageRecipientTableNeeded) {
			s += " messageRecipientTableNeeded";
		}

		return "[" + s + "]";
	}
}
