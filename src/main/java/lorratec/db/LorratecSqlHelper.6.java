package lorratec.db;
import com.lorratec.log.factory.LoggerFactory;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.SearchModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.util.CalendarUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public final class LorratecSqlHelper
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Converts a TmRequest to a set of SQL queries.
     * <BR>Returns null if the request is null.
     *
     * @param tSql             the database store
     * @param request          the request to execute
     * @param userIdentification        identification of the user who is executing the request
     * @param extendOwnership  passed on to the access restriction of the user
     * @param queueStates      for a 'queue' type request, what are the different states we want to display
     *                         It is null for the other types
     *                         <BR>can be null !
     * @param firstIndex       first row of the LIMIT clause, or -1
     * @param limit            maximum number of rows, or -1
     * @return the SQL queries
     */
    public static Vector<SqlQuery> convertTmRequestToSql(LorratecDatabaseStoreInterface tSql, TmRequest request, UserIdentification userIdentification,
                                                         boolean extendOwnership, Vector queueStates, int firstIndex, int limit) throws LorratecDBException, NoDBconnectionException, StudyIdentifierDAO.InvalidParameterException
    {

        Vector<SqlQuery> resultSQLs = new Vector<>();
        StringBuffer sqlSelect = new StringBuffer();
        StringBuffer sqlWhereMMel = new StringBuffer();
        StringBuffer sqlWhereOther = new StringBuffer();
        StringBuffer sqlOrder = new StringBuffer();
        StringBuffer sqlOrderSubQuery = new StringBuffer();
        StringBuffer sqlDocs = new StringBuffer();

        StringBuilder sbTmpString1 = new StringBuilder();

        Vector<String> sqlNotes = new Vector<>();
        int c;
        TmRequestCriteria criterion;
        String joinExpression;
        String additionalConditions = "";
        boolean bMultipleLabelFieldsAlreadyTreated = false;

        ElMM.StudyIdentifier studyIdentifier = new ElMM.StudyIdentifier();

        TablesNeeded tablesNeeded = new TablesNeeded(tSql);

        LOGGER.info("convertTmRequestToSQL({})", request);
        logRequest(request, userIdentification);

        // Error cases
        if (request == null)
        {
            return null;
        } // End if (request==null)
        if (userIdentification == null)
        {
            throw new LorratecDBException("LorratecSqlHelper.convertTmRequestToSql: Erroneous null tmAddress");
        } // End if (userIdentification==null)

        if (!userIdentification.isAdmin())
        {
            // To finish normalizing identification (case where we have only one id, name or tmId)

            userIdentification.normalize(tSql.getTmsAddress());
        }

        if ((request.getResultType() != 4) && (!isUserAllowedToSeeAllImages(tSql, userIdentification)))
        {
            String tmAddress = userIdentification.getUserId();
            int userI;

            // Only a known user gets the access restriction

            userI = Users.getUserIFromTmAddress(tmAddress);
            if (userI == 0)
            {
                throw new LorratecInvalidUserException(tmAddress, "LorratecSqlHelper.convertTmRequestToSql: address [" + tmAddress + "] is not valid");
            }

            // Access restricted to given TmAddress and then to given user
            String accessString = createAccessSqlString(tSql, tmAddress, extendOwnership, "ElUserAccess").substring(4); // Name 'ElUserAccess'

            sbTmpString1.append(accessString).append(" AND ElUserAccess.elI=MMel.elI ");

        } // End if not a patient request and user is not privileged for this feature

        joinExpression=request.isMatchingAny()?" OR ":" AND ";

        // Establish search based on criteria, and on the "Before days" (which is too special to be handled as a criterion.
        boolean externalizePatientQuery = willWeExternalizePatientQuery(request);

        for (c = 0; c < request.getCriterias().size(); c++)
        {
            boolean reverseTest;
            criterion = request.getCriterias().get(c);
            String criteria1 = criterion.getCriteria1();
            String criteria2 = criterion.getCriteria2();
            String criteria3 = criterion.getCriteria3();
            reverseTest = criterion.isReverseTest();
            SearchCriteriaDefinition critDef=SearchCriteriaDictionary.getInstance().getCriteriaDefinition(criterion.getType());

            switch (criterion.getType())
            {
                // Patient criteria
                case 1:
                case 2:
                case 40:
                case 41:
                case 64:
                    if ((criteria2!=null) && (!criteria2.isEmpty()))
                    {
                        if (criterion.getType() == 1)
                        {
                            criteria2 = criteria2.replace('^', '_').replace(' ', '_');
                        }
                        String criteriaValue = criteria2;

                        if (externalizePatientQuery)
                        {
                            SqlQuery sqlP = getQueryFromVector(resultSQLs, SqlQueryType.PATIENT);
                            if (sqlP.isEmpty())
                            {
                                String sql = "SELECT DISTINCT patientI FROM Patient LEFT JOIN PersonIdentifier USING (patientI) WHERE ";
                                sql = appendToQueryEqualLike(sql, joinExpression, criterion.getType(), critDef.getDbField(),
                                        criteriaValue, reverseTest);
                                sqlP.setSqlQueryString(sql);
                                appendStraightToQuery(sqlWhereMMel, joinExpression, "MMel.patientI IN ("+SqlQueryType.PATIENT.getDollarString()+")");
                            } else
                            {
                                String sql = sqlP.getSqlQueryString();
                                if ((criterion.getType() == 2) || (criterion.getType() == 40))
                                {
                                    sql = appendToQueryEqualLike(sql, joinExpression, criterion.getType(), critDef.getDbField(), criteriaValue, reverseTest);
                                }
                                sqlP.setSqlQueryString(sql);
                            }
                            tablesNeeded.elementTableNeeded=true;
                        } else
                        {
                            appendToQueryEqualLike(sqlWhereOther, joinExpression, criterion.getType(), "Patient." + critDef.getDbField(), criteriaValue, reverseTest);
                            tablesNeeded.patientTableNeeded = true;
                            if (request.getResultType() != 4)
                            {
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;
                // Birth date
                case 3:
                    StringBuffer sq = new StringBuffer();
                    if ((criteria2!= null) && (!criteria2.isEmpty()))
                    {
                        try
                        {
                            appendDateToQuery(sq, "", "Patient.birthdate", criteria2, reverseTest);
                        } catch (IllegalArgumentException iae)
                        {
                            // anormal date format
                            // Just ignore the criteria
                            LOGGER.error("I won't take this criterion into account", iae);
                        }
                    } else
                    {
                        // check if we have two values that make the date frame
                        if ((criteria1 != null) && (criteria3 != null))
                        {
                            sq.append("(Patient.birthdate>='").append(escapeSqlLiteral(criteria1))
                                    .append("' AND Patient.birthdate<='").append(escapeSqlLiteral(criteria3)).append("') ");
                        } else
                        {
                            if (criteria1 != null)
                            {
                                sq.append("Patient.birthdate>='").append(escapeSqlLiteral(criteria1)).append("'");
                            }
                            if (criteria3 != null)
                            {
                                sq.append("Patient.birthdate<='").append(escapeSqlLiteral(criteria3)).append("'");
                            }
                        }
                    }
                    if (sq.length() > 0)
                    {
                        if (externalizePatientQuery)
                        {
                            SqlQuery sqlP = getQueryFromVector(resultSQLs, SqlQueryType.PATIENT);
                            if (sqlP.isEmpty())
                            {
                                String sql = "SELECT patientI FROM Patient LEFT JOIN PersonIdentifier USING (patientI) WHERE "+
                                        (reverseTest ? " NOT(" + sq.toString()+")" : sq.toString());
                                sqlP.setSqlQueryString(sql);
                                appendStraightToQuery(sqlWhereMMel, joinExpression, "MMel.patientI IN (" + SqlQueryType.PATIENT.getDollarString() + ")");
                            } else
                            {
                                String sql = sqlP.getSqlQueryString() + joinExpression +
                                        (reverseTest ? " NOT(" + sq.toString() + ")" : sq.toString());
                                sqlP.setSqlQueryString(sql);
                            }
                            tablesNeeded.elementTableNeeded = true;
                        } else
                        {
                            sqlWhereOther.append(joinExpression).append(sq);
                            tablesNeeded.patientTableNeeded = true;
                            if (request.getResultType() != 4)
                            {
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;
                // Acquisition date
                case 4:
                    if ((criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendDateToQuery(sqlWhereMMel, joinExpression, "MMel.acquisitionDate", criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        break;
                    } else
                    {
                        // check if we have two values that make the date frame
                        if ((criteria1 != null) && (criteria3 != null))
                        {
                            sqlWhereMMel.append(joinExpression);
                            appendDatePeriodToQuery(sqlWhereMMel, "MMel.acquisitionDate", criteria1, criteria3);
                            tablesNeeded.elementTableNeeded = true;
                            break;
                        } else
                        {
                            if (criteria1 != null)
                            {
                                List<String> errorAndDate = util_2.completeDateTimeString(criteria1, false, 0);
                                sqlWhereMMel.append(joinExpression).append("MMel.acquisitionDate>='").append(errorAndDate.get(1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                            if (criteria3 != null)
                            {
                                List<String> errorAndDate = util_2.completeDateTimeString(criteria3, false, 0);
                                sqlWhereMMel.append(joinExpression).append("MMel.acquisitionDate<='").append(errorAndDate.get(1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;
                // Criteria on a field of the MMel table
                case 5:
                case 10:
                case 15:
                case 17:
                case 20:
                case 22:
                case 23:
                case 25:
                case 27:
                case 32:
                case 36:
                case 37:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 51:
                case 57:
                case 60:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQueryEqualLike(sqlWhereMMel, joinExpression, criterion.getType(), "MMel." + critDef.getDbField(), criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                    }
                    break;
                // Criteria on a field of a joined table
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                case 18:
                case 21:
                case 24:
                case 26:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        String dbField = critDef.getDbField();
                        appendToQueryEqualLike(sqlWhereMMel, joinExpression, 0, critDef.getDbTable() + "." + dbField, criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        if (criterion.getType() == 6)
                        {
                            tablesNeeded.descriptionTableNeeded = true;
                        } else
                        {
                            if (criterion.getType() == 21)
                            {
                                tablesNeeded.perfPhysTableNeeded = true;
                            } else
                            {
                                if ((criterion.getType() == 12) || (criterion.getType() == 9))
                                {
                                    tablesNeeded.ordPhysTableNeeded = true;
                                } else
                                {
                                    if (criterion.getType() == 7)
                                    {
                                        tablesNeeded.examTypeTableNeeded = true;
                                    } else
                                    {
                                        if (criterion.getType() == 8)
                                        {
                                            tablesNeeded.examOrientTableNeeded = true;
                                        } else
                                        {
                                            if (criterion.getType() == 26)
                                            {
                                                tablesNeeded.seriesDescTableNeeded = true;
                                            } else
                                            {
                                                if (criterion.getType() == 24)
                                                {
                                                    tablesNeeded.studyDescTableNeeded = true;
                                                } else
                                                {
                                                    if (criterion.getType() == 18)
                                                    {
                                                        tablesNeeded.reportCommentTableNeeded = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Else: nothing
                    break;

                // URL starting with 'DB:'
                case 13:
                    sqlWhereMMel.append(joinExpression).append("url like 'DB:%'");
                    tablesNeeded.elementTableNeeded = true;
                    break;

                // Media
                case 14:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQuery(sqlWhereOther, joinExpression, "ElementMedia.mediaI", criteria2, false);
                        tablesNeeded.mediaTableNeeded = true;
                    }
                    break;

                // "Before days" on the creation date
                case 16:
                    String criterio = null;

                    if (criteria2 != null && !criteria2.isEmpty())
                    {
                        criterio = criteria2;
                    }
                    if (criterio == null)
                    {
                        if (criteria3 != null && !criteria3.isEmpty())
                        {
                            criterio = criteria3;
                        }
                    }
                    if (criterio != null && criterio.isEmpty())
                    {
                        criterio = null;
                    }

                    if ((request.getResultType() != 4) && ((criterio != null) || (criteria1 != null && !criteria1.isEmpty())))
                    {
                        Calendar date = Calendar.getInstance();
                        try
                        {
                            date.add(Calendar.DAY_OF_YEAR, 0 - Integer.parseInt((criterio != null) ? criterio : criteria1));
                            // Days in criteria2 or criteria3: creationDate <= date. Days in criteria1: creationDate >= date
                            additionalConditions += " AND MMel.creationDate" + ((criterio != null) ? "<" : ">") + "='" +
                                    util_2.getStringFromCalendar(date, 0) + "'";
                            tablesNeeded.elementTableNeeded = true;
                        } catch (NumberFormatException e)
                        {
                            System_Out_Display.addSaveError(e, "Wrong number in 'Before Days' field");
                        }
                    } // End if we have a number of days
                    break;

                // Report date
                case 19:
                    if ((criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendDateToQuery(sqlWhereMMel, joinExpression, "MMel.reportDate", criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                    } else
                    {
                        // check if we have two values that make the date frame
                        if ((criteria1 != null) && (criteria3 != null))
                        {
                            sqlWhereMMel.append(joinExpression).append("(MMel.reportDate>='").append(escapeSqlLiteral(criteria1))
                                    .append("' AND MMel.reportDate<='").append(escapeSqlLiteral(criteria3)).append("') ");
                            tablesNeeded.elementTableNeeded = true;
                        } else
                        {
                            if (criteria1 != null)
                            {
                                sqlWhereMMel.append(joinExpression).append("MMel.reportDate>='").append(escapeSqlLiteral(criteria1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                            if (criteria3 != null)
                            {
                                sqlWhereMMel.append(joinExpression).append("MMel.reportDate<='").append(escapeSqlLiteral(criteria3)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;

                // Criteria on the DICOM instance table
                case 28:
                case 29:
                case 30:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQueryEqualLike(sqlWhereOther, joinExpression, criterion.getType(), critDef.getDbTable()
                                + "." + critDef.getDbField(), criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        tablesNeeded.dicomInstanceTableNeeded = true;
                    }
                    break;

                // Days since created
                case 31:
                    try
                    {
                        if (request.getResultType() != 4)
                        {
                            String test = "=";
                            int value = -1;
                            String sqlValue = null;

                            if (criteria2 != null && !criteria2.isEmpty()) // Equals
                            {
                                value = Integer.parseInt(criteria2);
                                test = "LIKE";
                                Calendar date = Calendar.getInstance();
                                date.add(Calendar.DAY_OF_YEAR, -value);
                                sqlValue = util_2.getStringFromDateCalendar(date, 0) + "%";
                            } else
                            {
                                if (criteria1 != null && !criteria1.isEmpty()) // >= criteria1
                                {
                                    value = Integer.parseInt(criteria1);
                                    test = "<=";
                                    Calendar date = Calendar.getInstance();
                                    date.add(Calendar.DAY_OF_YEAR, -value);
                                    sqlValue = util_2.getStringFromCalendar(date, 0);
                                } else
                                {
                                    if (criteria3 != null && !criteria3.isEmpty()) // <= criteria3
                                    {
                                        value = Integer.parseInt(criteria3);
                                        test = ">=";
                                        Calendar date = Calendar.getInstance();
                                        date.add(Calendar.DAY_OF_YEAR, -value);
                                        sqlValue = util_2.getStringFromCalendar(date, 0);
                                    }
                                }
                            }
                            if (sqlValue != null)
                            {
                                additionalConditions += " AND MMel.creationDate " + test + " '" + sqlValue + "'";
                                tablesNeeded.elementTableNeeded = true;
                            } else
                            {
                                // We have a field but no value: print an error
                                System_Out_Display.addSaveError("LorratecSqlHelper: no value specified for 'DaysSinceCreated' field");
                            }
                        } // End if results are not only about patients
                    } // End try
                    catch (NumberFormatException e)
                    {
                        System_Out_Display.addSaveError(e, "Wrong number in 'DaysSinceCreated' field");
                    }  // End catch conversion
                    break;

                // Creation date
                case 33:
                    if ((criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendDateToQuery(sqlWhereMMel, joinExpression, "MMel.creationDate", criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        break;
                    } else
                    {
                        // check if we have two values that make the date frame
                        if ((criteria1 != null) && (criteria3 != null))
                        {
                            sqlWhereMMel.append(joinExpression);
                            appendDatePeriodToQuery(sqlWhereMMel, "MMel.creationDate", criteria1, criteria3);
                            tablesNeeded.elementTableNeeded = true;
                            break;
                        } else
                        {
                            if (criteria1 != null)
                            {
                                List<String> errorAndDate = util_2.completeDateTimeString(criteria1, false, 0);
                                sqlWhereMMel.append(joinExpression).append("MMel.creationDate>='").append(errorAndDate.get(1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                            if (criteria3 != null)
                            {
                                List<String> errorAndDate = util_2.completeDateTimeString(criteria3, false, 0);
                                sqlWhereMMel.append(joinExpression).append("MMel.creationDate<='").append(errorAndDate.get(1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;

                // Label fields
                case 34:
                    // We need to count the number of label field criteria, because we do not process them the same way if there is one or more criteria

                    int nbLabelFields=0;
                    for (TmRequestCriteria crit :request.getCriterias())
                    {
                        if (crit.getType()==34)
                        {
                            nbLabelFields++;
                        }
                    }

                    if (nbLabelFields==1)
                    {
                        // The request is only on one label field... This is easy!
                        createSQLForOneLabel(tSql,request,userIdentification,sqlWhereMMel, tablesNeeded, joinExpression, criteria2,reverseTest);
                    }
                    else // Multiple label field criteria in the request: treat them all at once
                    {
                        if (!bMultipleLabelFieldsAlreadyTreated)
                        {
                            createSQLForSeveralLabels(tSql,request,userIdentification,sqlWhereMMel,tablesNeeded,joinExpression,criteria2,reverseTest);
                            bMultipleLabelFieldsAlreadyTreated=true;
                        }

                    }
                    break;
                // Pathology
                case 35: {
                    if ((request.getResultType() != 4) && (criteria2!= null) && (!criteria2.isEmpty())) {
                        int index=criteria2.indexOf(':');

                        String searchString;

                        if (index < 0) {
                            searchString = "%:%" + criteria2 + "%";
                        } else {
                            searchString = criteria2.substring(0, index) + ":%" + criteria2.substring(index + 1) + "%";
                        }
                        appendToQueryEqualLike(sqlWhereMMel, joinExpression, criterion.getType(), "MMel.pathology", searchString, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                    }
                    break;
                }
                // Modality, searched through a temporary MMel table
                case 38:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQueryEqualLike(sqlWhereMMel, joinExpression, criterion.getType(), "MMel.modality" , criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        tablesNeeded.tempMMelTableNeeded = true;
                        List<String> listOfTables = StudyIdentifierDAO.getListOfConcernedTables(studyIdentifier);
                        if (listOfTables.contains("Patient"))
                        {
                            tablesNeeded.patientTableNeeded = true;
                            if (listOfTables.stream().anyMatch(s -> s.equalsIgnoreCase("personidentifier")))
                            {
                                tablesNeeded.personIdTableNeeded = true;
                            }
                        }
                        if ((request.getLimitNumberOfAnswers())&&(request.getMaxNumberOfAnswers()>2000))
                        {
                          request.setMaxNumberOfAnswers(2000);
                        }
                    }
                    break;
                // Document modification date
                case 39:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQueryEqualLike(sqlWhereOther, joinExpression, criterion.getType(), "MMdoc.lastModifDate", criteria2, reverseTest);
                        tablesNeeded.documentTableNeeded = true;
                        break;
                    } else
                    {
                        // check if we have two values that make the date frame
                        if (((criteria1 != null) && (criteria3 != null)))
                        {
                            // First let's complete when they are not complete
                            if (criteria1.endsWith(("*")))
                            {
                                criteria1 = criteria1.substring(0, criteria1.length() - 1);
                                if (criteria1.length() <= 10)
                                {
                                    criteria1 += " 000000";
                                } // End if we have only dates
                            } // End if we need a 'before' datetime completion
                            if (criteria3.endsWith(("*")))
                            {
                                criteria3 = criteria3.substring(0, criteria3.length() - 1);
                                if (criteria3.length() <= 10)
                                {
                                    criteria3 += " 235959";
                                } // End if we have only dates
                            } // End if we need a 'by' datetime completion

                            // Create the condition: (search>=criteria1 AND search<=criteria3)
                            sqlWhereOther.append(joinExpression).append("(MMdoc.lastModifDate>='")
                                    .append(escapeSqlLiteral(criteria1)).append("' AND MMdoc.lastModifDate<='").append(escapeSqlLiteral(criteria3)).append("') ");
                            tablesNeeded.documentTableNeeded = true;
                        } else
                        {
                            if (criteria1 != null)
                            {
                                sqlWhereOther.append(joinExpression).append("MMdoc.lastModifDate>='").append(escapeSqlLiteral(criteria1)).append("'");
                                tablesNeeded.documentTableNeeded = true;
                            }
                            if (criteria3 != null)
                            {
                                sqlWhereOther.append(joinExpression).append("MMdoc.lastModifDate<='").append(escapeSqlLiteral(criteria3)).append("'");
                                tablesNeeded.documentTableNeeded = true;
                            }
                        }
                    }
                    break;

                // Range criteria on a field of the MMel table
                case 50:
                case 65:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQueryEqualLike(sqlWhereOther, joinExpression, criterion.getType(), "MMel." + critDef.getDbField(), criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        break;
                    } else
                    {
                        // check if we have two values that make the date frame
                        if (((criteria1 != null) && (criteria3 != null)))
                        {
                            // Create the condition: (search>=criteria1 AND search<=criteria3)
                            sqlWhereMMel.append(joinExpression).append("(MMel." + critDef.getDbField()+ ">='"). append(escapeSqlLiteral(criteria1)).
                                    append("' AND MMel." + critDef.getDbField()+ "<='"). append(escapeSqlLiteral(criteria3)).append("') ");
                            tablesNeeded.elementTableNeeded = true;
                        } else
                        {
                            if (criteria1 != null)
                            {
                                sqlWhereMMel.append(joinExpression).append("MMel." + critDef.getDbField()+ ">='").append(escapeSqlLiteral(criteria1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                            if (criteria3 != null)
                            {
                                sqlWhereMMel.append(joinExpression).append("MMel." + critDef.getDbField()+ "<='").append(escapeSqlLiteral(criteria3)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;

                // Message recipient logins
                case 52:
                    if (request.getResultType() != 4 && criteria2!=null && !criteria2.isEmpty() &&
                            // If there is a message author criterion, don't add anything. We will query all the messages for the given user then.
                            getSpecificCriteriaInTheList(request.getCriterias(), 53) == null)
                    {
                        String userInstance = "";
                        String[] tokens = StringUtilities.getTokens(criteria2, "\\", false);
                        try
                        {
                            // Turn logins into instances
                            for (String token : tokens)
                            {
                                UserInstance ui = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(token);
                                if (ui != null && ui.getId() != null)
                                {
                                    userInstance = userInstance + ui.getId() + "\\";
                                }
                            }
                        } catch (SQLException e)
                        {
                            // Do nothing
                        }
                        if (userInstance.length() > 1)
                        {
                            StringBuffer sb = new StringBuffer();
                            appendToQuery(sb, " AND ", "MM_MessageRecipient.recipientUid", userInstance.substring(0, userInstance.length() - 1), reverseTest);
                            appendToQuery(sb, " AND ", "mm_message.dateDeleted", "0000-00-00 00:00:00", false);
                            addMessageStatusCriteria(reverseTest, request.getCriterias(), sb, tablesNeeded);
                            sqlWhereMMel.append(sb.toString());
                            tablesNeeded.messageTableNeeded=true;
                            tablesNeeded.messageRecipientTableNeeded=true;
                        } else
                        {
                            appendStraightToQuery(sqlWhereMMel, joinExpression, "0");
                        }
                    }
                    break;
                // Message author logins
                case 53:
                    if (request.getResultType() != 4 && criteria2!=null && !criteria2.isEmpty())
                    {
                        String userInstance = "";
                        String[] tokens = StringUtilities.getTokens(criteria2, "\\", false);
                        try
                        {
                            // Turn logins into instances
                            for (String token : tokens)
                            {
                                UserInstance ui = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(token);
                                if (ui != null && ui.getId() != null)
                                {
                                    userInstance = userInstance + ui.getId() + "\\";
                                }
                            }
                        } catch (SQLException e)
                        {
                            // Do nothing
                        }
                        if (userInstance.length() > 1)
                        {
                            StringBuffer sb = new StringBuffer("(");
                            appendToQuery(sb, "", "mm_message.userUid", userInstance.substring(0, userInstance.length() - 1), reverseTest);
                            appendToQuery(sb, joinExpression, "mm_message.dateDeleted", "0000-00-00 00:00:00", false);
                            // If just any available message
                            TmRequestCriteria crit = getSpecificCriteriaInTheList(request.getCriterias(), 55);
                            if (crit == null || "U".equals(crit.getCriteria2()) || "R".equals(crit.getCriteria2()))
                            {
                                appendToQuery(sb, joinExpression, "mm_message.closedStatus", "0", false);
                            }
                            // If there is a recipient or author criterion, add the message status criteria
                            TmRequestCriteria anotherCritMessageRecipient = getSpecificCriteriaInTheList(request.getCriterias(), 52);
                            TmRequestCriteria anotherCritMessageAuthor = getSpecificCriteriaInTheList(request.getCriterias(), 53);
                            if (anotherCritMessageRecipient != null || anotherCritMessageAuthor != null)
                            {
                                addMessageStatusCriteria(reverseTest, request.getCriterias(), sb, tablesNeeded);
                            }
                            sb.append(")");
                            sqlNotes.addElement(sb.toString());
                            // Add same with notes
                            sb = new StringBuffer("(");
                            appendToQuery(sb, "", "mm_note.userUid", userInstance.substring(0, userInstance.length() - 1), reverseTest);
                            appendToQuery(sb, joinExpression, "mm_note.dateDeleted", "0000-00-00 00:00:00", false);
                            sb.append(")");
                            sqlNotes.addElement(sb.toString());

                            tablesNeeded.messageTableNeeded = true;
                            tablesNeeded.noteTableNeeded = true;
                            tablesNeeded.elementTableNeeded = true;
                        } else
                        {
                            appendStraightToQuery(sqlWhereMMel, joinExpression, "0");
                        }
                    }
                    break;
                // Note text
                case 54:
                    appendToQueryEqualLike(sqlWhereOther, joinExpression, criterion.getType(), "mm_note.content", criteria2, reverseTest);
                    tablesNeeded.noteTableNeeded = true;
                    break;
                // Message status
                case 55:
                    {
                        // Is there already a criteria for recipient, or a criteria for author?
                        TmRequestCriteria messageRecipientCriteria = LorratecSqlHelper.getSpecificCriteriaInTheList(request.getCriterias(), 52);
                        TmRequestCriteria messageAuthorCriteria = LorratecSqlHelper.getSpecificCriteriaInTheList(request.getCriterias(), 53);
                        if (messageRecipientCriteria == null && messageAuthorCriteria == null && request.getResultType() != 4 && criteria2 != null && !criteria2.isEmpty())
                        {
                            // We are on the message status alone. For all records available (undeleted)
                            StringBuffer sb = new StringBuffer();
                            appendToQuery(sb, " AND ", "mm_message.dateDeleted", "0000-00-00 00:00:00", false);
                            // Add message status (U, R, C)
                            addMessageStatusCriteria(reverseTest, request.getCriterias(), sb, tablesNeeded);
                            sqlWhereMMel.append(sb.toString());
                            tablesNeeded.messageTableNeeded = true;
                        }
                    }
                    break;
                default:

                    if (!SearchModel.TDB_SEARCH_FIELD.containsKey(criterion.getType()))
                    {
                        System_Out_Display.addSaveError("LorratecSqlHelper.convertTmRequestToSQL: invalid criteria (" + criterion.getType());
                        throw new LorratecDBException("Invalid SQL criteria : " + criterion.getType() + ", for request " + request);
                    } // End default error case
                    break;
            } // End switch request type
        } // End for all criterias


        // If we have a queue criterion

        if ((queueStates != null) && (!queueStates.isEmpty()))
        {
            StringBuffer states = new StringBuffer(" AND state IN (");
            for (int i = 0; i < queueStates.size(); i++)
            {
                if (i > 0)
                {
                    states.append(",");
                }
                states.append(queueStates.elementAt(i).toString());
            } // End for all values of the state vector
            sqlWhereOther.append(states).append(")");

            tablesNeeded.mediaTableNeeded = true;

        } // End if it is a queue search

        // Establish GROUP BY based on special criteria only
        Vector groupBy = request.getGroupByCriterias();
        if (groupBy != null)
        {
            for (int i = 0; i < groupBy.size(); i++)
            {
                int group = (Integer) groupBy.elementAt(i);
                switch (group)
                {
                    case 23:
                        sqlOrder.append(" GROUP BY MMel.studyIUID");
                        tablesNeeded.elementTableNeeded = true;
                        break;
                    default:
                        System_Out_Display.addSaveError("LorratecSqlHelper.convertTmRequestToSQL: criterion " + group + " not allowed for GROUP BY clause");
                        break;
                }
            }
        }

        // Establish ORDER BY, based on sort parameter
        switch (request.getSortCriterion())
        {
            case 1:
                if (request.getResultType() == 5)
                {
                    sqlOrder.append(" ORDER BY MMel.").append(getSearchPeriodDateTag());
                    tablesNeeded.elementTableNeeded = true;
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                } else if (request.getResultType() == 6)
                {
                    sqlOrder.append(" ORDER BY MMel." + getSearchPeriodDateTag());
                    tablesNeeded.elementTableNeeded = true;
                    if ((request.getSortDirection() == 1))
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                } else if (request.getResultType() != 4)
                {
                    // Sort by the search period date if we have a MMel
                    if (tablesNeeded.elementTableNeeded)
                    {
                        sqlOrder.append(" ORDER BY MMel." + getSearchPeriodDateTag());
                    } else
                    {
                        // Otherwise sort by the document modification date
                        sqlOrder.append(" ORDER BY MMdoc.lastModifDate");
                        tablesNeeded.documentTableNeeded = true;
                    }
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                } // End if results are not only about patients
                break;

            case 2:
                if (request.getResultType() != 4)
                {
                    sqlOrder.append(" ORDER BY MMdoc.name");
                    tablesNeeded.documentTableNeeded = true;
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                }
                break;

            case 3:
                if (request.getResultType() != 4)
                {
                    sqlOrder.append(" ORDER BY MMel.examIndex");
                    tablesNeeded.elementTableNeeded = true;
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                }
                break;

            case 4:
                if (request.getResultType() != 4)
                {
                    sqlOrder.append(" ORDER BY MMel.modality");
                    tablesNeeded.elementTableNeeded = true;
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                }
                break;

            case 5:
                sqlOrder.append(" ORDER BY Patient.name");
                tablesNeeded.patientTableNeeded = true;
                if (request.getSortDirection() == 1)
                {
                    sqlOrder.append(" DESC");
                } // End if descending
                break;

            case 6:
                sqlOrder.append(" ORDER BY Patient.birthdate");
                tablesNeeded.patientTableNeeded = true;
                if (request.getSortDirection() == 1)
                {
                    sqlOrder.append(" DESC");
                } // End if descending
                break;

            case 7:
                sqlOrder.append(" ORDER BY Patient.hospitalID");
                tablesNeeded.patientTableNeeded = true;
                if (request.getSortDirection() == 1)
                {
                    sqlOrder.append(" DESC");
                } // End if descending
                break;

            case 8:
                if (request.getResultType() != 4)
                {
                    sqlOrder.append(" ORDER BY MMel.orderingPhysician");
                    tablesNeeded.elementTableNeeded = true;
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                }
                break;

        } // End switch sort criterion

        // If we have a LIMIT clause
        if (((request.getLimitNumberOfAnswers()) && (request.getMaxNumberOfAnswers() != -1)) || (limit != -1))
        {
            sqlOrder.append(" LIMIT ");
            sqlOrderSubQuery.append(sqlOrder);
            if (firstIndex != -1)
            {
                sqlOrder.append(firstIndex).append(",");
                sqlOrderSubQuery.append(firstIndex).append(",");
            }
            if (limit != -1)
            {
                sqlOrder.append(limit);
                sqlOrderSubQuery.append(limit);
            } else
            {
                sqlOrder.append(request.getMaxNumberOfAnswers());
                sqlOrderSubQuery.append(request.getMaxNumberOfAnswers()/3); // we have an estimate of the number of studies needed to retrieve all the images
            }
        } else
        {
            sqlOrder = new StringBuffer();
            sqlOrderSubQuery = new StringBuffer();
        } // End if we have a LIMIT clause

        // Establish the SELECT command
        switch (request.getResultType())
        {
            case 0:
                sqlSelect.append("SELECT MMel.elId ");
                tablesNeeded.elementTableNeeded = true;
                break;
            case 1:
                if (!isUserAllowedToSeeAllImages(tSql, userIdentification))
                {
                    sqlSelect.append("SELECT MMdoc.*, MMel.*, ElUserAccess.nbAccess ");
                } else
                {
                    sqlSelect.append("SELECT MMdoc.*, MMel.*, 0 ");
                }
                tablesNeeded.documentTableNeeded = true;
                tablesNeeded.elementTableNeeded = true;
                break;

            case 4:
                sqlSelect.append("SELECT Patient.patientI, Patient.name, Patient.birthdate, Patient.hospitalID ");
                tablesNeeded.patientTableNeeded = true;
                break;

            case 5:
                sqlSelect.append("SELECT MMel.elID ");
                tablesNeeded.elementTableNeeded = true;
                break;

            case 6:
                if (!isUserAllowedToSeeAllImages(tSql, userIdentification))
                {
                    sqlDocs.append("SELECT MMdoc.docID, MMdoc.lastModifDate FROM MMdoc, JoinDocEl WHERE MMdoc.docI=JoinDocEl.docI AND JoinDocEl.elI IN ($$$elI$$$);");
                    sqlSelect.append("SELECT MMel.elI, MMel.elId, ElUserAccess.nbAccess ");
                } else
                {
                    sqlDocs.append("SELECT MMdoc.docID, MMdoc.lastModifDate FROM MMdoc, JoinDocEl WHERE MMdoc.docI=JoinDocEl.docI AND JoinDocEl.elI IN ($$$elI$$$);");
                    sqlSelect.append("SELECT MMel.elI, MMel.elId, 0 AS nbAccess ");
                }
                break;
        }

        // Create search period related commands:
        Calendar searchPeriodStartDate=null;
        Calendar searchPeriodEndDate=null;

        if (request.getResultType()!=4)
        {
            // Create search period related commands:
            searchPeriodStartDate = request.getSearchPeriod().getCorrespondingStartCalendar();
            searchPeriodEndDate = request.getSearchPeriod().getCorrespondingEndCalendar();
            if (searchPeriodStartDate != null || searchPeriodEndDate != null)
            {
                tablesNeeded.elementTableNeeded = true;
            }
        }

        // If we are returning only patients, it does not even make sense to put the report status!
        if (request.getResultType()!=4)
        {

            String reportStatusCondition = null;
            switch (request.getReportStatus())
            {
                case 1:
                    reportStatusCondition = "MMel.reportStatus < 4";
                    break;

                case 2:
                    reportStatusCondition = "MMel.reportStatus=2";
                    break;

                case 3:
                    reportStatusCondition = "MMel.reportStatus=3";
                    break;

                case 4:
                    reportStatusCondition = "MMel.reportStatus>= 4";
                    break;

                case 5:
                    reportStatusCondition = "MMel.reportStatus= 5";
                    break;

                case 6:
                    reportStatusCondition = "MMel.reportStatus=6";
                    break;

                case 7:
                    reportStatusCondition = "MMel.reportStatus= 7";
                    break;

                default:
                    break;
            }

            if (reportStatusCondition != null)
            {
                tablesNeeded.elementTableNeeded = true;
                sqlWhereMMel.append(" AND ").append(reportStatusCondition);
            } // End if we care about status
        }


        // If there are some dates to create, create them
        if (searchPeriodStartDate != null || searchPeriodEndDate != null)
        {
            if (sqlWhereMMel.length()>0)
            {
                sqlWhereMMel=new StringBuffer("("+sqlWhereMMel+")");
            }
            if (searchPeriodStartDate != null)
            {
                        sqlWhereMMel.append(" AND MMel.").append(getSearchPeriodDateTag()).append(">='").
                                append(util_2.getStringFromCalendar(searchPeriodStartDate, 0)).append("' ");
            }
            if (searchPeriodEndDate != null)
            {
                sqlWhereMMel.append(" AND MMel.").append(getSearchPeriodDateTag()).append("<'").
                        append(util_2.getStringFromCalendar(searchPeriodEndDate, 0)).append("' ");
            }
            if (thisLorratecApplication.getBooleanProperty("searchPeriodUsesMaxDate", true))
            {
                // Look only in the past and the near future: always impose an upper bound around the next midnight
                sqlWhereMMel.append(" AND MMel.").append(getSearchPeriodDateTag()).append("<'").append(CalendarUtilities.getStringForApproxNextMidnight(Calendar.getInstance())).append("' ");
            }
        }

        sqlWhereMMel.append(additionalConditions);

        Vector<String> sqlWhereOtherV = new Vector<>();
        Vector<String> stringSqlWhereV = new Vector<>();

        boolean hasANoteIssue = !sqlNotes.isEmpty();
        Calendar oneMonthAgo;
        oneMonthAgo = Calendar.getInstance();
        oneMonthAgo.add(Calendar.DAY_OF_YEAR,-32);
        // Only one month, the worst case
        boolean smallSearchPeriod = searchPeriodStartDate != null && searchPeriodStartDate.after(oneMonthAgo);

        String stringSqlFrom;
        stringSqlFrom = tablesNeeded.createSqlFrom(request,isUserAllowedToSeeAllImages(tSql,userIdentification),
                !smallSearchPeriod && !tablesNeeded.tempMMelTableNeeded);

        List<String> listOfFieldsForStudyKey = null;
        if ((tablesNeeded.tempMMelTableNeeded)&&(sqlWhereMMel.length()!=0))
        {
            // Build a sub-query returning the distinct study keys, used as the temporary MMel table
            String from = tablesNeeded.createSqlFrom(request, isUserAllowedToSeeAllImages(tSql, userIdentification),
                    true);
            listOfFieldsForStudyKey = StudyIdentifierDAO.getListOfClassicalDbFields(studyIdentifier);
            StringBuilder sbFields = new StringBuilder();
            for (String field : listOfFieldsForStudyKey)
            {
                sbFields.append(field).append(",");
            }
            sbFields.delete(sbFields.length() - 1, sbFields.length());
            String tmpString = tablesNeeded.createJoins(sbTmpString1, listOfFieldsForStudyKey, false);
            stringSqlFrom = stringSqlFrom + ", (" +
                    "SELECT DISTINCT " + sbFields.toString() + " " +
                    from +
                    tmpString +
                    (("WHERE ".equals(tmpString))? "":" AND ") +
                    cleanSqlString(sqlWhereMMel.toString() + sqlWhereOther.toString(), joinExpression) + sqlOrderSubQuery + ") tempMMel ";
        } else
        {
            // WHERE clause is easier
            tablesNeeded.tempMMelTableNeeded = false;
            if (sqlWhereMMel.length() > 0)
            {
                sqlWhereOther.append(" "+joinExpression+" " + cleanSqlString(sqlWhereMMel.toString(), joinExpression));
            }
            if (!hasANoteIssue)
            {
                sqlWhereOtherV.addElement(sqlWhereOther.toString());
            } else
            {
                // Each note condition makes its own query
                for (String sqlNote : sqlNotes)
                {
                    sqlWhereOtherV.addElement(sqlWhereOther.toString() + " " + joinExpression + " " + sqlNote);
                }
            }
        }

        String tmpString;

        tmpString = tablesNeeded.createJoins(sbTmpString1, listOfFieldsForStudyKey, true);

        // For all the cases where there is a where on elements
        if (!tmpString.isEmpty())
        {
            if (sqlWhereOtherV.isEmpty())
            {
                stringSqlWhereV.addElement(cleanSqlString(tmpString, joinExpression));
            } else
            {
                for (String sqlWO : sqlWhereOtherV)
                {
                    String stringSqlWhere = cleanSqlString(sqlWO, joinExpression);
                    if (!stringSqlWhere.trim().startsWith("AND"))
                    {
                        stringSqlWhere = tmpString + " AND (" + stringSqlWhere + ")";
                    } else
                    {
                        stringSqlWhere = tmpString + stringSqlWhere;
                    }
                    stringSqlWhereV.addElement(cleanSqlString(stringSqlWhere, joinExpression));
                }
            }
        } // End if there is a where on elements

        else
        {
            for (String sqlWO : sqlWhereOtherV)
            {
                stringSqlWhereV.addElement(cleanSqlString(sqlWO, joinExpression));
            }
        }

        if (sqlDocs.length() > 0)
        {
            for (String stringSW : stringSqlWhereV)
            {
                if ((hasANoteIssue)&&(tablesNeeded.tempMMelTableNeeded))
                {
                    for (String sqlNote : sqlNotes)
                    {
                        String result = sqlSelect.toString() +
                                StringUtilities.insertAfter(stringSqlFrom, "WHERE ", sqlNote + " " + joinExpression + " ") +
                                stringSW + sqlOrder.toString() + ";";
                        resultSQLs.addElement(new SqlQuery(SqlQueryType.MMEL, result));
                    }
                } else
                {
                    String result = sqlSelect.toString() + stringSqlFrom + stringSW + sqlOrder.toString() + ";";
                    resultSQLs.addElement(new SqlQuery(SqlQueryType.MMEL, result));
                }
            }
            resultSQLs.addElement(new SqlQuery(SqlQueryType.OTHER, sqlDocs.toString()));
        } else
        {
            for (String stringSW : stringSqlWhereV)
            {
                String result = sqlSelect.toString() + stringSqlFrom + stringSW + sqlOrder.toString() + ";";
                resultSQLs.addElement(new SqlQuery(SqlQueryType.OTHER, result));
            }
        }

        return (resultSQLs);
    } // End of method

    private static String escapeSqlLiteral(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

} // End of class
