/*
 * Persists labels and their links to elements in SQL tables, and keeps the ServerLabelManager
 * in-memory list in step after each successful write. Label rows are read, inserted, updated and
 * deleted through the injected database interface, and new ids come from the injected
 * LabelIdGenerator. addAndRemoveLabels does the following in order: it resolves document ids to
 * element ids, makes sure every label to add exists, and edits the JoinElLabel links. It then
 * updates the search engine extension, the access table and the audit, forwards the request to
 * synchronizable remote servers when fromTmr is set, and fires a LabelAddedOrRemovedEvent.
 * Exceptions other than the two database exception types are wrapped in LorratecDBException.
 */
package lorratec.db;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.extention.ExtensionManager;
import lorratec.net.ConnectionInfo;
import lorratec.om.label.Label;
import lorratec.om.label.LabelAddedOrRemovedEvent;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelUser;
import lorratec.om.label.ServerLabelManager;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.profile;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;

public class ServerLabelDAO {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Every query and update goes through this interface; labelModify, addAndRemoveLabels and the
	 * event also cast it to LorratecSQL, so the instance passed in must be one.
	 */
	private final LorratecDatabaseInterface databaseInterface;
	/**
	 * Consulted only by labelCreate, when a label arrives with a null or empty id.
	 */
	private final LabelIdGenerator labelIdGenerator;

	public ServerLabelDAO(LorratecDatabaseInterface databaseInterface, LabelIdGenerator labelIdGenerator) {
		this.databaseInterface = databaseInterface;
		this.labelIdGenerator = labelIdGenerator;
	}

	/**
	 * Builds one Label per row of the Labels table. Any failure is logged rather than thrown, so
	 * the caller gets only the labels read before the error, or an empty vector.
	 */
	public Vector<Label> readLabelsTable() {
		Vector<Label> result = new Vector<>();
		try {
			ResultSet rs;
			rs = executeQuery("SELECT * FROM Labels;");
			while (rs.next()) {
				Label label = new Label();
				label.setId(rs.getString("labelId"));
				label.setName(rs.getString("name"));
				label.setColor(rs.getInt("color"));
				label.setLabelCategory(rs.getString("category"));
				label.setDescription(rs.getString("description"));
				// The isPrivate column encodes three kinds of label: 1 is private to the login in
				// the user column, 2 is a role label whose role name is stored in the user column,
				// and any other value is treated as public with the user column as its owner.
				int isPrivate = rs.getInt("isPrivate");
				if (isPrivate == 1) {
					label.setPrivate(true);
					label.setUser(new LabelUser(rs.getString("user")));
				} else if (isPrivate == 2) {
					label.setRole(true);
					label.setRoleName(rs.getString("user"));
				} else {
					label.setUser(new LabelUser(rs.getString("user")));
				}
				label.setVisible(rs.getBoolean("isVisible"));
				label.setFavorite(rs.getBoolean("isFavorite"));
				label.setPriority(rs.getInt("priority"));
				result.addElement(label);
			}
		} catch (Throwable t) {
			LOGGER.error("Impossible to read labels from DB table", t);
		}
		return result;
	}

	/**
	 * Ensures that all the given labels are stored in the Labels table
	 */
	void checkThatAllLabelsAreStoredInTheDB(LabelList labels) {
		// Membership is checked against the ServerLabelManager cache, not the table. A label
		// missing from the cache is inserted. Because the catch is outside the loop, the first
		// failure stops the remaining labels and is only logged.
		try {
			for (Label label : labels) {
				if (ServerLabelManager.getInstance().getLabelList().getLabelFromId(label.getId()) == null) {
					labelCreate(label);
				}
			}
		} catch (Exception e) {
			LOGGER.error("for label list " + labels, e);
		}
	}

	/**
	 * Returns null for a null label. Otherwise it inserts one row and adds the label to the
	 * ServerLabelManager cache. The cache is touched only when the insert succeeds, because every
	 * failure leaves through the throw below.
	 */
	public Label labelCreate(Label label) throws LorratecDBException, NoDBconnectionException {
		if (label == null) {
			return null;
		} else if ((label.getId() == null) || label.getId().isEmpty()) {
			// The label object itself receives the generated id, so the caller sees the new id on
			// the instance it passed in.
			label.setId(labelIdGenerator.getNextLabelId());
		}
		try {
			// Same 0/1/2 encoding that readLabelsTable decodes: private wins over role if both
			// flags are set.
			String isPrivateField = "0";
			if (label.isPrivate()) {
				isPrivateField = "1";
			} else if (label.isRole()) {
				isPrivateField = "2";
			}
			// The owner login is used only for private or public labels whose user and login are
			// non-null. Role labels store the role name instead, and otherwise the text "null" is
			// passed on as the user value.
			String user = "null";
			if ((label.isPrivate() || label.isPublic())
					&& (label.getUser() != null)
					&& (label.getUser().getLogin() != null)) {
				user = label.getUser().getLogin();
			} else if (label.isRole()) {
				user = label.getRoleName();
			}
			// insert label into Labels table
			String sql = "INSERT INTO Labels SET labelId=" + util_2.Quote(label.getId());
			// Name and description are left out of the column list when null, so those columns get
			// whatever the table supplies for an omitted column.
			if (label.getName() != null) {
				sql += ", name=" + util_2.Quote(label.getName());
			}
			sql += ", color=" + label.getColor();
			sql += ", category=" + util_2.Quote(label.getLabelCategory());
			if (label.getDescription() != null) {
				sql += ", description=" + util_2.Quote(label.getDescription());
			}
			sql += ", isPrivate=" + isPrivateField + ", isVisible=" + (label.isVisible() ? "1" : "0")
					+ ", isFavorite=" + (label.isFavorite() ? "1" : "0") + ", priority=" + label.getPriority();
			sql += ", user=" + util_2.Quote(user);
			databaseInterface.executeUpdate(sql);
		} catch (Exception e) {
			LOGGER.error("Impossible to create a new label (" + label + ")", e);
			// Both database exception types are rethrown unchanged so callers can tell a lost
			// connection apart. Anything else becomes a LorratecDBException built from
			// e.toString().
			if (e instanceof LorratecDBException) {
				throw (LorratecDBException) e;
			} else if (e instanceof NoDBconnectionException) {
				throw (NoDBconnectionException) e;
			}
			throw new LorratecDBException(e.toString());
		}
		ServerLabelManager.getInstance().add(label);
		return label;
	}

	private int executeUpdate(String sql) throws SQLException, NoDBconnectionException {
		return databaseInterface.executeUpdate(sql);
	}

	private ResultSet executeQuery(String sql) throws SQLException, NoDBconnectionException {
		return databaseInterface.executeQuery(sql);
	}

	/**
	 * Acts as an upsert. A null id, or an id with no matching row, is handed to labelCreate, which
	 * also assigns an id and fills the cache. Otherwise the row is rewritten in full, and the
	 * search engine copy is updated as well.
	 */
	public Label labelModify(Label label) throws LorratecDBException, NoDBconnectionException {
		if (label == null) {
			return null;
		}
		try {
			if (label.getId() == null) {
				return labelCreate(label);
			}
			ResultSet rs = executeQuery("SELECT labelId FROM Labels WHERE labelId=" + util_2.Quote("" + label.getId()));
			if (!rs.next()) {
				return labelCreate(label);
			}
			String isPrivateField = "0";
			if (label.isPrivate()) {
				isPrivateField = "1";
			} else if (label.isRole()) {
				isPrivateField = "2";
			}
			String user = "null";
			if ((label.isPrivate() || label.isPublic())
					&& (label.getUser() != null)
					&& (label.getUser().getLogin() != null)) {
				user = label.getUser().getLogin();
			} else if (label.isRole()) {
				user = label.getRoleName();
			}
			// Unlike labelCreate, a null name or description is written as SQL null here, so a
			// modify clears those columns instead of leaving them untouched.
			String sql = "UPDATE Labels SET name="
					+ (label.getName() == null ? "null" : util_2.Quote(label.getName()))
					+ ", color=" + label.getColor()
					+ ", category=" + util_2.Quote(label.getLabelCategory())
					+ ", description=" + (label.getDescription() == null ? "null" : util_2.Quote(label.getDescription()))
					+ ", isPrivate=" + isPrivateField + ", isVisible=" + (label.isVisible() ? "1" : "0")
					+ ", isFavorite=" + (label.isFavorite() ? "1" : "0") + ", priority=" + label.getPriority()
					+ ", user=" + util_2.Quote(user)
					+ " WHERE labelId=" + util_2.Quote(label.getId()) + ";";
			executeUpdate(sql);
			// also update the Label in the Search Engine
			// -------------------------------------------------
			try {
				final SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
				if (null != extension) {
					extension.modifyLabel(label, (LorratecSQL) databaseInterface);
				}
			} catch (Exception e) {
				LOGGER.error("Impossible to modify a label in the SearchEngine", e);
			}
		} catch (Throwable e) {
			LOGGER.error("modifying label (" + label + ")", e);
			if (e instanceof LorratecDBException) {
				throw (LorratecDBException) e;
			} else if (e instanceof NoDBconnectionException) {
				throw (NoDBconnectionException) e;
			}
			throw new LorratecDBException(e.toString());
		}
		// The cache entry is removed and then re-added so that the stored instance becomes the
		// modified one.
		ServerLabelManager.getInstance().remove(label);
		ServerLabelManager.getInstance().add(label);
		return label;
	}

	/**
	 * Returns null, without touching the database, when the label or its id is null.
	 */
	public Label labelDelete(Label label) throws LorratecDBException, NoDBconnectionException {
		if (label == null || label.getId() == null) {
			return null;
		}
		try {
			// The label row and all its element links are deleted in one transaction, so a label
			// is never left half removed.
			databaseInterface.startTransaction();
			executeUpdate("DELETE FROM Labels WHERE labelId=" + util_2.Quote(label.getId()) + ";");
			executeUpdate("DELETE FROM JoinElLabel WHERE labelId=" + util_2.Quote(label.getId()) + ";");
			databaseInterface.commitTransaction();
		} catch (Exception e) {
			try {
				// A rollback failure is only logged, and the original exception is still the one
				// reported to the caller.
				databaseInterface.rollbackTransaction();
			} catch (SQLException e1) {
				LOGGER.error("ServerLabelDAO.labelDelete: impossible to rollback: " + e1);
			}
			LOGGER.error("Trying to delete label (" + label + ")", e);
			if (e instanceof LorratecDBException) {
				throw (LorratecDBException) e;

			} else if (e instanceof NoDBconnectionException) {
				throw (NoDBconnectionException) e;
			}
			throw new LorratecDBException(e.toString());
		}
		// The cache is updated only after the commit has succeeded.
		ServerLabelManager.getInstance().remove(label);
		return label;
	}

	/**
	 * elIs is a comma-separated list of numeric element ids that is pasted into IN clauses, for
	 * example "12,15". It must be non-empty, or the SQL becomes IN ().
	 */
	private void addOrRemoveLabel(boolean isAdd, Label label, String elIs)
			throws LorratecDBException, NoDBconnectionException {
		try {
			if (isAdd) {
				// INSERT IGNORE skips links that already exist, and the SELECT from MMel keeps
				// only element ids present in that table. Adding a label twice therefore has no
				// effect.
				executeUpdate(
						"INSERT IGNORE INTO JoinELLabel (labelId, elI) SELECT " + util_2.Quote(label.getId())
								+ ", elI FROM MMel WHERE elI IN (" + elIs + ");");
			} else {
				executeUpdate(
						"DELETE FROM JoinElLabel WHERE labelId=" + util_2.Quote(label.getId()) + " AND elI IN ("
								+ elIs + ");");
			}
			// update the modification date of the documents containing these elements
			executeUpdate(
					"UPDATE mmdoc,joindocel SET lastModifDate = NOW( ) WHERE joindocel.eli IN (" + elIs
							+ ") AND mmdoc.docI = joindocel.doci");

			// update the last document date of the users having access to these elements
			String userSelect = "SELECT userI FROM ElUserAccess WHERE elI IN ( " + elIs + " )";

			// Each user with access to any of the elements gets the current time as lastDocDate.
			// User ids for which Users returns no parameters are skipped.
			ResultSet r = executeQuery(userSelect);
			while (r.next()) {
				UserParam u = Users.getUserParams(r.getInt("userI"));
				if (u != null) {
					u.setLastDocDate(Calendar.getInstance().getTime());
				}
			}
		} catch (Exception e) {
			LOGGER.error("in addOrRemoveLabel(isAdd=" + isAdd + ", label=" + label + ", documentIds=" + elIs, e);
			if (e instanceof LorratecDBException) {
				throw (LorratecDBException) e;
			} else if (e instanceof NoDBconnectionException) {
				throw (NoDBconnectionException) e;
			}
			throw new LorratecDBException(e.toString());
		}
	}

    /**
     * Returns at once, firing no event, when docIds or its list is null or empty. Label lists must
     * be non-null, because they are iterated without checks.
     */
    public void addAndRemoveLabels(List<Label> labelsToAdd, List<Label> labelsToRemove, DmIdentificationList docIds,
                                   boolean fromTmr, ConnectionInfo currentConnection, profile owner, LabelUser user)
            throws LorratecDBException, NoDBconnectionException {
        if (docIds == null || docIds.getDocIds() == null || docIds.getDocIds().isEmpty()) {
            return;
        }
        List<String> documentIds = docIds.getDocIds();
        String elIs = "";
        boolean toPerformOnThisServer = true;
        try {
            String docIdsList = "";
            // Builds a quoted, comma-terminated list. The trailing comma is cut off by the
            // substring in the query below.
            for (String docId : documentIds) {
                docIdsList += util_2.Quote(docId) + ",";
            }
            if (docIdsList.isEmpty()) {
                LOGGER.error("LorratecSQL.addOrRemoveLabel: no document matching ids [" + documentIds
                        + "] on this server.");
                return;
            }
            ResultSet rs = executeQuery(
                    "SELECT elI FROM JoinDocEl, MMDoc WHERE JoinDocEl.docI=MMDoc.docI AND docId IN ("
                    + docIdsList.substring(0, docIdsList.length() - 1) + ");");
            while (rs.next()) {
                // Joins the element ids with commas. For example, rows 12 and 15 give "12,15".
                elIs += (!elIs.isEmpty() ? "," : "") + rs.getInt("elI");
            }
            // No local element means nothing can be changed on this server. The method returns,
            // without firing the event, unless the call came with fromTmr and there are
            // synchronizable servers, in which case only the remote forwarding below runs.
            if (elIs.isEmpty()) {
                toPerformOnThisServer = false;
                if (!fromTmr || RemoteServersList.getInstance().getSynchronizableServers().isEmpty()) {
                    LOGGER.info("LorratecSQL.addOrRemoveLabels: no document matching ids [" + documentIds
                            + "] on this server.");
                    return;
                }
                LOGGER.info("LorratecSQL.addOrRemoveLabels: no document matching ids [" + documentIds
                        + "] on this server. Try on remote servers.");
            }
        } catch (Exception e) {
            LOGGER.error("in addOrRemoveLabel(toAdd=" + StringUtilities.concatenateStrings(labelsToAdd, ", ")
                    + ", toRemove=" + StringUtilities.concatenateStrings(labelsToRemove, ", ") + ", documentIds="
                    + documentIds, e);
            if (e instanceof LorratecDBException) {
                throw (LorratecDBException) e;
            } else if (e instanceof NoDBconnectionException) {
                throw (NoDBconnectionException) e;
            }
            throw new LorratecDBException(e.toString());
        }
        if (toPerformOnThisServer) {
            // before adding labels to elements, let's ensure that all labels are stored in the Labels table
            // ----------------------------------------------------------------------------------------------
            for (Label label : labelsToAdd) {
                if (ServerLabelManager.getInstance().getLabelList().getLabelFromId(label.getId()) == null) {
                    labelCreate(label);
                }
            }
            // add labels
            // ----------
            for (Label label : labelsToAdd) {
                addOrRemoveLabel(true, label, elIs);
            }
            // remove labels
            // -------------
            for (Label label : labelsToRemove) {
                addOrRemoveLabel(false, label, elIs);
            }
            // also update the Labels of the documents in the Search Engine
            // --------------------------------------------------------------------
            try {
                final SearchEngineExtension extension
                        = ExtensionManager.getSearchEngineExtension();
                if (null != extension) {
                    extension.addRemoveLabel(labelsToAdd, labelsToRemove, documentIds,
                            (LorratecSQL) databaseInterface);
                }
            } catch (Exception e) {
                LOGGER.error("Impossible to add/remove labels in the SearchEngine", e);
            }
            // log the label changes in the access table and audit them, per study
            // -----------------------------------------------------
            if (null != databaseInterface) {
                try {

                    // Fetches each document header as admin and groups the headers by the study
                    // identifier of their first element. Documents whose fetch fails, or which
                    // have no first element or no study identifier, are dropped from auditing.
                    final Map<ElMM.StudyIdentifier, List<DocMM>> documentsByStudyIdentifier = documentIds.stream()
                            .map(element -> {
                                try {
                                    return ((LorratecSQL) databaseInterface).getDocHeaders(element,
                                            UserIdentification.getAdminUserIdentification(), true, true);
                                } catch (LorratecDBException | NoDBconnectionException e) {
                                    return null;
                                }
                            })
                            .filter(doc -> null != doc && null != doc.getFirstElement()
                                           && null != ((ElMM) doc.getFirstElement()).getStudyIdentifier())
                            .collect(Collectors
                                    .groupingBy(doc -> ((ElMM) doc.getFirstElement()).getStudyIdentifier()));

                    // For example, three documents spread over two studies give two add events
                    // and, when labels are removed, two remove events. Each event lists the series
                    // of its own study's documents.
                    for (ElMM.StudyIdentifier studyIdentifier : documentsByStudyIdentifier.keySet()) {
                        // One builder per study, built from the first document's element and
                        // holding the series of every document in that study. The remove event
                        // gets its own builder, built the same way.
                        final AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(
                                currentConnection, (ElMM) documentsByStudyIdentifier.get(studyIdentifier).get(0)
                                        .getFirstElement(), owner);
                        documentsByStudyIdentifier.get(studyIdentifier).stream()
                                .map(DocMM::getFirstElement).map(ElMM.class::cast).forEach(elMM -> {
                            try {
                                auditorBuilder.withSerieInstance(StringUtils.trim(elMM.getSeriesInstanceUID()),
                                                                 elMM.getId());
                            } catch (AuditException e) {
                                LOGGER.error("Impossible to construct the audit element", e);
                            }
                        });

                        if (!labelsToAdd.isEmpty()) {
                            final String labelDescription = StringUtilities.concatenateStrings(labelsToAdd, ", ");
                            try {
                                ((LorratecSQL) databaseInterface).updateAccessTable(-1, owner, false, currentConnection,
                                        "ADD LABEL", "Label=(" + labelDescription + "), documentIds="
                                                     + documentIds);
                            } catch (Throwable e) {
                                LOGGER.error("updateAccessTable: Label={}, documentIds={}" + documentIds,
                                        labelDescription,
                                        documentIds,
                                        e);
                            }
                            labelsToAdd.forEach(label ->
                                    auditorBuilder.withLabel(label.getId(), label.getName())
                            );
                            auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_ADD_LABEL);
                            Auditor.audit(auditorBuilder);
                        }

                        if (!labelsToRemove.isEmpty()) {
                            final String labelDescription = StringUtilities.concatenateStrings(labelsToRemove, ", ");
                            try {
                                ((LorratecSQL) databaseInterface).updateAccessTable(-1, owner, false, currentConnection,
                                        "REMOVE LABEL", "Label=(" + labelDescription + "), documentIds="
                                                        + documentIds);
                            } catch (Throwable e) {
                                LOGGER.error("updateAccessTable: Label={}, documentIds={}" + documentIds,
                                        labelDescription,
                                        documentIds,
                                        e);
                            }
                            final AuditorBuilder removeAuditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(
                                    currentConnection, (ElMM) documentsByStudyIdentifier.get(studyIdentifier).get(0)
                                            .getFirstElement(), owner);
                            documentsByStudyIdentifier.get(studyIdentifier).stream()
                                    .map(DocMM::getFirstElement).map(ElMM.class::cast).forEach(elMM -> {
                                try {
                                    removeAuditorBuilder.withSerieInstance(StringUtils.trim(elMM.getSeriesInstanceUID()),
                                                                     elMM.getId());
                                } catch (AuditException e) {
                                    LOGGER.error("Impossible to construct the audit element", e);
                                }
                            });
                            labelsToRemove.forEach(label ->
                                    removeAuditorBuilder.withLabel(label.getId(), label.getName())
                            );
                            removeAuditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_REMOVE_LABEL);
                            Auditor.audit(removeAuditorBuilder);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Impossible to construct the audit element", e);
                }
            }
        }
        // Forwarding happens whether or not this server held the documents, and it passes the same
        // label lists and document ids to every synchronizable server, addressed by its Lorratec
        // name.
        if (fromTmr) {
            Collection<RemoteServer> remoteServers = RemoteServersList.getInstance()
                    .getSynchronizableServers();
            if (!remoteServers.isEmpty()) {
                List<String> addresses = new ArrayList<>();
                for (RemoteServer srv : remoteServers) {
                    addresses.add(srv.getLorratecName());
                }
                routingDm.getDefaultRoutingDm()
                        .addOrRemoveLabelsRemotely(addresses, labelsToAdd, labelsToRemove, documentIds);
            }
        }
        // The event is fired after local and remote work both finish. It is also fired when only
        // remote forwarding ran.
        ServerLabelManager.getInstance().getEventProducer().fireEvent(
                new LabelAddedOrRemovedEvent((LorratecSQL) databaseInterface, labelsToAdd, labelsToRemove, docIds,
                        user, fromTmr));

    }

	/**
	 * Supplies ids for labels created without one; either database exception it throws propagates
	 * out of labelCreate.
	 */
	public interface LabelIdGenerator {
		String getNextLabelId() throws LorratecDBException, NoDBconnectionException;
	}

	/**
	 * To get the List of docIDs linked to a specific label
	 */
	public List<String> getDocIForLabel(Label label) {
		// Follows label to element links to element to document links and collects document
		// docIDs. A document linked through several labelled elements appears once per element.
		String query = "SELECT d.docID from joinellabel as jel, joindocel"
				+ " as jed, mmdoc as d WHERE jel.labelId=" + util_2.Quote("" + label.getId())
				+ " AND jel.elI=jed.elI AND jed.docI=d.docI;";

		List<String> docIs = new ArrayList<>();
		try {
			ResultSet rs = databaseInterface.executeQuery(query);
			while (rs.next()) {
				String docID = rs.getString("docID");
				docIs.add(docID);
			}
			return docIs;
		} catch (Exception e) {
			LOGGER.error("Error in ServeLabelDAO.getElIForLabel", e);
			return null;
		}
	}
}
