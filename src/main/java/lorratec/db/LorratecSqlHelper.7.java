package lorratec.db;
import com.lorratec.log.factory.LoggerFactory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelUser;
import lorratec.om.label.ServerLabelManager;
import lorratec.util.Operation;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

public final class LorratecSqlHelper {
	private static final Logger LOGGER = LoggerFactory.getInstance()
			.getDefaultLogger();

	/**
	 * Externalization starts true only for result types 5 and 6. A reversed test on types 1, 2,
	 * 40, 41 or 64, or a type 3 criterion with criteria1 or criteria3 set, turns it off.
	 */
	private static boolean willWeExternalizePatientQuery(TmRequest request) {
		boolean externalizePatientQuery = (request.getResultType() == 6)
				|| (request.getResultType() == 5);
		List<TmRequestCriteria> criter = request.getCriterias();
		for (TmRequestCriteria criterion : criter)
			switch (criterion.getType()) {
			case 1:
			case 2:
			case 40:
			case 41:
			case 64:
				if (criterion.isReverseTest())
					externalizePatientQuery = false;
				break;
			case 3:
				if ((criterion.getCriteria1() != null)
						|| (criterion.getCriteria3() != null))
					externalizePatientQuery = false;
				break;
			default:
				break;
			}
		return externalizePatientQuery;
	}

	/**
	 * Returns "" when the address or table is null. Otherwise it returns an AND clause restricting
	 * the table's userI to the normalized address, e.g. " AND (T.userI=7)". extendOwnership is not
	 * used.
	 */
	static String createAccessSqlString(LorratecDatabaseStoreInterface tSql,
			String tmAddress, boolean extendOwnership, String tableName) {
		if ((tmAddress == null) || (tableName == null))
			return "";
		tmAddress = UserParam.normalizeUserLoginName(tmAddress,
				tSql.getTmsAddress());
		String s = "";
		s = s + " AND (" + tableName + ".userI=" + Users.getUserIFromTmAddress(tmAddress);
		s = s + ")";
		return s;
	}

	private static void createSQLForOneLabel(
			LorratecDatabaseStoreInterface tSql, TmRequest request,
			UserIdentification userIdentification, StringBuffer sqlWhereMMel,
			TablesNeeded tablesNeeded, String joinExpression,
			String criteria2, boolean reverseTest)
			throws LorratecDBException, NoDBconnectionException {
		// Result type 4 never gets a label filter, and the element table is not marked as needed
		// either.
		if (request.getResultType() == 4) {
			return;
		}

		Vector<String> labelIds = new Vector<String>();
		if (criteria2 != null)
		{
			labelIds = getLabelsListFromCriteria(tSql, userIdentification,
					criteria2);
		}
		if (!labelIds.isEmpty()) {
			tablesNeeded.joinElLabelTableNeeded = true;
			// A reversed test excludes elements carrying any of the labels, rather than filtering
			// rows of the joined JoinElLabel table.
			if (reverseTest) {
				String toAppend = "MMel.elI NOT IN (SELECT elI FROM JoinElLabel WHERE ";
				for (int i = 0; i < labelIds.size(); i++) {
					if (i > 0)
						toAppend = toAppend + " OR ";
					toAppend = toAppend + "labelId='"
							+ labelIds.elementAt(i) + "'";
				}
				sqlWhereMMel.append(joinExpression).append(toAppend + ")");

			} else {
				sqlWhereMMel.append(joinExpression).append("( ");

				for (int i = 0; i < labelIds.size(); i++) {
					if (i > 0) {
						sqlWhereMMel.append(" OR ");
					}
					sqlWhereMMel.append("(JoinElLabel.labelId")
							.append(EqualLike((String) labelIds.elementAt(i),
									reverseTest)).append(")");
				}
				sqlWhereMMel.append(" )");
			}
		} else if ((criteria2 == null) || (criteria2.isEmpty())) {
			tablesNeeded.joinElLabelTableNeeded = true;
			if (reverseTest) {
				sqlWhereMMel.append(joinExpression).append(
						"( JoinElLabel.labelId is not null )");
			} else {
				sqlWhereMMel.append(joinExpression).append(
						"( JoinElLabel.labelId is null )");
			}
		} else {
			// if a label was specified and not found, the patient is not found
			sqlWhereMMel.append(joinExpression).append("(0)");
		}
		tablesNeeded.elementTableNeeded = true;
	}
	
	/**
	 * Resolves a label search name to label ids. A user who sees all images searches every label.
	 * Otherwise the search covers the labels visible to the user and their roles, plus those of
	 * the user's group login. If no user instance is found for the login, searchedLabels stays
	 * null.
	 */
	public static Vector<String> getLabelsListFromCriteria(LorratecDatabaseStoreInterface tSql, UserIdentification userIdentification, String criteria2) throws LorratecDBException, NoDBconnectionException
	{
		LabelList searchedLabels = null;
		if (isUserAllowedToSeeAllImages(tSql, userIdentification)) {
			searchedLabels = ServerLabelManager.getInstance().getLabelList()
					.getLabelsBySearchName(criteria2, null, null);
		} else {
			try {
				LabelUser user = new lorratec.om.label.LabelUser(userIdentification);
				UserInstance userInstanceFromLogin = null;
				if (user.getLogin() != null) {
					userInstanceFromLogin = ServerUserInstancesManager
							.getInstance().getUserInstanceFromLogin(user.getLogin());
				}
				if (userInstanceFromLogin != null) {
					searchedLabels = ServerLabelManager
							.getInstance()
							.getLabelList()
							.getLabelsBySearchName(criteria2, user,
									userInstanceFromLogin.getRoles());
					LabelList searchedLabelsBis = ServerLabelManager
							.getInstance()
							.getLabelList()
							.getLabelsBySearchName(
									criteria2,
								new LabelUser(userInstanceFromLogin.getGroupLogin()), null);
					// The group's labels are merged into the user's own result list, so an id
					// found through both can appear twice.
					searchedLabels.addAll(searchedLabelsBis);
				}
				
			} catch (SQLException e) {

				throw new LorratecDBException(e);
			}
		}
		
		Vector<String> labelIds = VectorUtilities.collect(searchedLabels,
			new Operation<Label, String>() {
				@Override
				public String perform(Label object) {
					return object.getId();
				}
			});
		
		return labelIds;
	}

	private static void createSQLForSeveralLabels(
			LorratecDatabaseStoreInterface tSql, TmRequest request,
			UserIdentification userIdentification, StringBuffer sqlWhereMMel,
			TablesNeeded tablesNeeded, String joinExpression,
			String criteria2, boolean reverseTest)
			throws LorratecDBException, NoDBconnectionException {	
		
		// Result type 4 and a missing label text return without adding a filter.
		if ((request.getResultType() == 4) || (criteria2 == null) || (criteria2.isEmpty()))
			return;
		
		boolean allTestsAreReversed = true;
		Vector<Boolean> reverseTests=new Vector<Boolean>();
		Vector<Vector<String>> labelLists=new Vector<Vector<String>>();
		
		// Collect the label ids and the reverse flag of every label criterion

		for (TmRequestCriteria crit : request.getCriterias()) {
			if (crit.getType() == 34) {
				LabelList searchedLabels = null;
				if (isUserAllowedToSeeAllImages(tSql, userIdentification)) {
					searchedLabels = ServerLabelManager.getInstance().getLabelList()
							.getLabelsBySearchName(crit.getCriteria2(), null, null);
				} else {
					try {
						LabelUser user = new lorratec.om.label.LabelUser(userIdentification);
						UserInstance userInstanceFromLogin = null;
						if ((user != null) && (user.getLogin() != null)) {
							userInstanceFromLogin = ServerUserInstancesManager
									.getInstance().getUserInstanceFromLogin(user.getLogin());
						}
						if ((userInstanceFromLogin != null) && (userInstanceFromLogin.getGroupLogin() != null) && (! userInstanceFromLogin.getGroupLogin().isEmpty()))  {
							searchedLabels = ServerLabelManager
									.getInstance()
									.getLabelList()
									.getLabelsBySearchName(crit.getCriteria2(), user,
											userInstanceFromLogin.getRoles());
							
							LabelList searchedLabelsBis = ServerLabelManager
									.getInstance()
									.getLabelList()
									.getLabelsBySearchName(
											crit.getCriteria2(),
											new lorratec.om.label.LabelUser(userInstanceFromLogin .getGroupLogin()), null);
							searchedLabels.addAll(searchedLabelsBis);
							
						}
						
					} catch (SQLException e) {

						throw new LorratecDBException(e);
					}
				}
				Vector<String> labelIds = VectorUtilities.collect(searchedLabels,
					new Operation<Label, String>() {
						@Override
						public String perform(Label object) {
							return object.getId();
						}
					});
				reverseTests.addElement(crit.isReverseTest());
				if (!crit.isReverseTest()){
					allTestsAreReversed=false;
				}
				labelLists.addElement(labelIds);
			}
		}
	
		// Only criteria of type 34 are collected; if none is present, the WHERE clause is left
		// unchanged.
		if (labelLists.isEmpty()){
			// si aucun label n'est spécifié, on ne change rien
			return;
		}
		
		if (!allTestsAreReversed) {
			// Two-phase search: collect every element carrying any requested label, then use
			// HAVING on the concatenated list to keep only those matching every positive and
			// negated criterion.
			String sql="SELECT eli, GROUP_CONCAT(DISTINCT CONCAT(labelId,'/'))";
			sql+=" AS labels FROM joinellabel WHERE ";
			boolean firstElement=true;
			for (Vector<String> labelIds:labelLists) {
				for (int i = 0; i < labelIds.size(); i++) {
					if (! firstElement){
						sql = sql + " OR ";
					}else {
						firstElement=false;
					}
					sql = sql + "labelId='" + labelIds.elementAt(i) + "'";
				}
			}

			sql += " GROUP BY eli HAVING (";
			firstElement=true;
			for (int critIdx=0;critIdx<labelLists.size();critIdx++) {
				Vector<String> labelIds = labelLists.elementAt(critIdx);
				for (int i = 0; i < labelIds.size(); i++) {
					if (! firstElement){
						sql += " AND ";
					} else {
						firstElement=false;
					}
					if (reverseTests.elementAt(critIdx)) {
						sql += " labels NOT LIKE ";
					} else {
						sql += " labels LIKE ";
					}
					// The '/' appended after each id in the concatenation makes the LIKE match an
					// exact id followed by its separator, so an id that only appears as a prefix
					// of a longer id is not matched by that suffix.
					sql += "'%" + labelIds.elementAt(i) + "/%'";
				}
			}
			sql += ");";

			String elIs = "";
			try {
				ResultSet rs = tSql.executeQuery(sql);
				while (rs.next()) {
					elIs += rs.getInt("eli") + ",";
				}
			} catch(Throwable t) {
				System_Out_Display.addSaveError(t, "LorratecSqlHelper.createSQLForSeveralLabels");
			}

			// An empty result leaves elIs as "", so the "(0)" branch applies and nothing matches;
			// a failed query falls through here the same way.
			if (elIs.length() > 1) {
				// The trailing comma is removed, e.g. "12,15," becomes "MMel.elI IN (12,15)".
				String toAppend = "MMel.elI IN (" + elIs.substring(0, elIs.length() - 1) + ")";
				sqlWhereMMel.append(joinExpression).append(toAppend);
			}
			else {
				sqlWhereMMel.append(joinExpression).append("(0)");
			}
		} else {
			// When every label criterion is negated, no element may carry any of the listed
			// labels, so all ids are OR-ed inside a single NOT IN subquery.
			String toAppend =
								"MMel.elI NOT IN (SELECT elI FROM JoinElLabel WHERE ";
			boolean first=true;
				
			for (int critIdx=0;critIdx<labelLists.size();critIdx++) {
				Vector<String> labelIds = labelLists.elementAt(critIdx);
				for (int i = 0; i < labelIds.size(); i++) {
					if (! first){
						toAppend = toAppend + " OR ";
					}else {
						first=false;
					}
					toAppend = toAppend + "labelId='" + labelIds.elementAt(i) + "'";
				}
			}
			
			
			sqlWhereMMel.append(joinExpression).append(toAppend +")");
		}
	}

	/**
	 * Returns the first query of the requested type. If none exists, an empty one is created and
	 * added to the list, so the list is changed as a side effect.
	 */
	private static SqlQuery getQueryFromVector(List<SqlQuery> resultSQLs, SqlQueryType sqlType) {
		SqlQuery sqlTest = null;
		for (SqlQuery query : resultSQLs) {
			if (query.getTypeOfQueryResult() == sqlType) {
				sqlTest = query;
				break;
			}
		}
		if (sqlTest != null)
			return sqlTest;
		sqlTest = new SqlQuery(sqlType, "");
		resultSQLs.add(sqlTest);
		return sqlTest;
	}
	
	private static TmRequestCriteria getSpecificCriteriaInTheList(
			List<TmRequestCriteria> criteria, final int criterionTypeSearchedFor) {
		// Returns the first criterion of the given type, or null when there is none.
		TmRequestCriteria messageStatusCriteria = (TmRequestCriteria) IterableUtils
				.find(criteria, new Predicate<TmRequestCriteria>() {
					@Override
					public boolean evaluate(TmRequestCriteria object) {
						return (object.getType() == criterionTypeSearchedFor);
					}
				});
		return messageStatusCriteria;
	}



	/**
	 * Checks run in order: admin, the tm-community login, the cached flag, the user instance's
	 * group, then the user's params. Only the user-instance branch stores its answer in the cached
	 * flag.
	 */
	public static boolean isUserAllowedToSeeAllImages(LorratecDatabaseStoreInterface tSql, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException, IllegalArgumentException {
		if (userIdentification.isAdmin()) {
			return true;
		} else if ("tm-community".equalsIgnoreCase(userIdentification.getUserInstanceLogin())) {
			return true;
		} else if (userIdentification.isUserAllowedToSeeAllImages()!=null) {
			return userIdentification.isUserAllowedToSeeAllImages();		
		} else {
			String userLogin=userIdentification.getUserInstanceLogin();
			ServerUserInstancesManager mgr = ServerUserInstancesManager.getInstance();
			if ((userLogin!=null) && (mgr.isInitialized())){
				try {
					UserInstance userInstance=mgr.getUserInstanceFromLogin(userLogin);
					if (userInstance!=null){
						// Only a group login of exactly VIEW_ALL_DOCS, compared case-sensitively,
						// grants access.
						boolean isAllowed="VIEW_ALL_DOCS".equals(userInstance.getGroupLogin());
						userIdentification.setUserIsAllowedToSeeAllImages(isAllowed); 
						return isAllowed;			
					}
				} catch (SQLException e) {
					System_Out_Display.addSaveError(e);
				}
			}
			
			String tmAddress=userIdentification.getUserId();
			if ("VIEW_ALL_DOCS".equals(UserParam.getUserNameOfLogin(tmAddress))) {
				return true;
			}
			tmAddress = UserParam.normalizeUserLoginName(tmAddress, tSql.getTmsAddress());
			return Users.getUserParams(tmAddress).getSkillLevelAdmin() == Correspondancies.getIFromSkillLevelAdmin("Admin");
		}

	}

	private static void logRequest(TmRequest request, UserIdentification userIdentification) {
		// Logging is off unless the logRequests property is set, and any failure while formatting
		// the log line is recorded rather than propagated.
		if (thisLorratecApplication.getBooleanProperty("logRequests", false)) {
			try {
				LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": " + thisLorratecApplication.getProperties("lorratecName") + "," + userIdentification + "," + request);
			} catch (Throwable e) {
				System_Out_Display.addSaveError(e);
			}
		}
	}

	/**
	 * Splitting is needed only for an all-times search with a result limit where no criterion is
	 * safe for all-time searches; one safe criterion is enough to avoid it.
	 */
	private static boolean mustSearchBeSplitted(TmRequest request) {
		if (! SearchPeriodFactory.ALL_TIMES.equals(request.getSearchPeriod())) {
			return false;
		}
		if (! request.getLimitNumberOfAnswers()) {
			return false;
		}

		for (int i = 0; i < request.getCriterias().size(); i ++) {
			TmRequestCriteria criteria = (TmRequestCriteria) request.getCriterias().get(i);
			SearchCriteriaDefinition criteriaDefinition = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(criteria.getType());
			if (criteriaDefinition.isSafeForAllTimeSearch()) {
				// if there is at least one criteria which is safe
				return false;
			}
		}

		return true;
	}
}
