/*
 * Sorts each incoming document's elements into export media. For every automatic filter that
 * applies, it resolves the ordering physicians against the referring-physician tables and picks
 * the layouts and queues for each. It then reuses the highest-numbered matching medium, or
 * allocates a fresh media index from a locked counter, and hands the built media element lines to
 * the scheduler. The host must call init first, which loads layouts, filters and the database
 * helper and resynchronises the counter. The SCHEDULER command must reach execute before NEW,
 * DELETE or NEW_MEDIA, because those commands use the scheduler field. Manual medium creation
 * reuses the same line-building path with the filter named manualCreation.
 */
package telvetro.entity.tmp;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.Doctor;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmp.Media;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.MediaElementLine;
import lorratec.entity.tmp.MediumInCreationInfo;
import lorratec.entity.tmp.Scheduler;
import lorratec.entity.tmp.TMPFilter;
import lorratec.entity.tmp.TMPFilterList;
import lorratec.entity.tmpTool.LayoutFactory;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.entity.tmpTool.LayoutSizeEstimation;
import lorratec.extension.Extension;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ArrayUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

 /**
  * Holds the layouts, filters, SQL helper and scheduler that every command shares. They stay null
  * until init and the SCHEDULER command set them, and finish nulls them again.
  */
 public class SortModule implements Extension
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	// ---- general members
	private String index = null;

	// ---- variable memmbers
	private Vector<LayoutLight> layoutLights = null;
	/**
	 * Filter list obtained in init. newDocument walks it in list order, and newMedia searches it
	 * for the filter named manualCreation.
	 */
	private TMPFilterList filters = null;
	/**
	 * Database helper opened in init and closed in finish. Every query, lock, transaction and
	 * counter update in this class goes through it.
	 */
	private LorratecSQL mLorratecSQL = null;
	/**
	 * Set only by the SCHEDULER command. DELETE, newDocument, newMedia and getMediaIFromDB all
	 * dereference it, so that command has to arrive before them.
	 */
	private Scheduler myScheduler = null;

	/**
	 * When false, newDocument stops looping over referrings after the first one for which a line
	 * was created. init sets it from the allowMultipleReferrings property, and only the exact,
	 * case-sensitive value yes turns it on.
	 */
	private boolean allowMultipleReferrings = false;

	// -------------------------------
	//	Extension Interface
	// -------------------------------

	/**
	 * load any helper only when the database is open. This is a good place for UIs.
	 * @param args is a Map containing parameters.
	 * @return always <B>true</B>
	 */
	@Override
	public boolean loadExtension( Map<String,String> args ) { return true; };

	/**
	 * initialize the extension. The extension can access at this time all its own properties
	 * in thisLorratecApplication.getModuleProperties() and can locate all needed resources.
	 * @param args are parameters passed by a command line. This array should not be used.
	 * @return Returns <B>TRUE</B> if the initialization is OK, and <B>FALSE</B> otherwise.
	 */
	@Override
	public boolean init( String[] args )
	{
		// A failure while loading layouts or filters is only logged. The fields may then stay
		// null, and init still carries on and returns true.
		try
		{
			layoutLights = LayoutFactory.generateLayoutLightList();
			// Marks the configured default layout before GET_LAYOUTLIGHTS hands the list out.
			setDefaultLayout( layoutLights );

			filters = TMPFilterList.getInstance();

		} catch( Throwable t ) { System_Out_Display.addSaveError( t, "SortModule.init: " + t ); }

		// The helper is opened in its own try, so a connection failure does not skip the property
		// read or the counter update below.
		try
		{
			mLorratecSQL = new LorratecSQL( thisLorratecApplication.getProperties("lorratecName"), this);
			mLorratecSQL.init();
		}
		catch( Exception e )
		{
			System_Out_Display.addSaveError("SessionImpl.instantiate: " +
					"Enable to start mySQL database access ["+e.toString()+"]");
		}
		try
		{
			// Any exception while reading or comparing the property leaves the flag false. A value
			// such as Yes also leaves it false, because the comparison is case-sensitive.
			if(thisLorratecApplication.getProperties("allowMultipleReferrings").equals("yes"))
					allowMultipleReferrings = true;
			else
					allowMultipleReferrings = false;
		}
		catch( Exception e )
		{
			System_Out_Display.addSaveError("SortModule.init: reading property " +
					"'allowMultipleReferrings': " + e.toString());
			allowMultipleReferrings= false;
		}

		// Runs after the helper is created, so the counter can be moved above every media index
		// already stored.
		updateNextCounters();

		return true;

	} // end of init()


	/**
	 * Set the next media index counter above the highest media index already in use
	 */
	void updateNextCounters()
	{
		String sql = null;
		try
		{
			// All three tables are write-locked. No other session can then add media or move the
			// counter between the two MAX reads and the update.
			sql = "LOCK TABLES InternalCounter WRITE, MediaInfo WRITE, " +
			     "ElementMedia WRITE;";
			mLorratecSQL.lockLorratecSQL( sql, "SortModule.updateNextCounters" );
			sql = "SELECT MAX(mediaI) FROM ElementMedia;";
			ResultSet rs = mLorratecSQL.executeQuery( sql );
			int maxMediaI = 0;
			// MAX over an empty table returns SQL NULL, which JDBC getInt reads as 0, so an empty
			// ElementMedia leaves maxMediaI at 0.
			if( rs.next() ) maxMediaI = rs.getInt( 1);
			sql = "SELECT MAX(mediaI) FROM MediaInfo;";
			rs = mLorratecSQL.executeQuery( sql );
			if( rs.next() )
			{
				if( rs.getInt(1) > maxMediaI ) maxMediaI = rs.getInt(1);
			}
			// The counter is written only when some index exists, and it is set to max+1 even if
			// it held a higher value. Example: a highest index of 41 in ElementMedia and 57 in
			// MediaInfo gives nextMediaI = 58.
			if( maxMediaI>0 )
			{
				sql = "UPDATE InternalCounter SET nextMediaI=" + (maxMediaI+1);
				executeUpdate( sql );
			}
		}
		catch( Throwable e )
		{
			System_Out_Display.addSaveError( "SortModule.updateNextCounters: " +
					"sql = [" + sql + "], " +
					"error = " + e.toString() );
		}
		finally
		{
			// Unlocking runs in finally, so the tables are released even when a query or the
			// update throws.
			try
			{
				mLorratecSQL.unlockLorratecSQL( "SortModule.updateNextCounters" );
			}
			catch(Throwable t) { System_Out_Display.addSaveError(t,""); }
		}
	}

	/**
	 * called by the LorratecSystem at any time to execute a command:
	 * <br>"NEW", Document
	 * <br>"DELETE", Document
	 * <br>"SCHEDULER", the Scheduler instance
	 * <br>"GET_LAYOUTLIGHTS", no parameter
	 * <br>"NEW_MEDIA", MediumInCreationInfo
	 * <br>"DAILY_ACTIONS_LOADED", no parameter
	 */
	@Override
	public Object execute( Object command )
	{
		// A command is a couple. Its second member is a String array with the command name at
		// index 0, and its first member is the payload.
		if (!(command instanceof couple))
		{
			System_Out_Display.addSaveError("SortModule.execute: " +
					"bad command format: class = " + command.getClass());
			return null;
		}
		if (!(((couple)command).getSecond() instanceof String[]))
		{
			System_Out_Display.addSaveError("SortModule.execute: " +
					"bad command format: second argument should be String[] type" +
					" and is = " + ((couple)command).getFirst().getClass() );
			return null;
		}
		String[] argument = (String[])((couple)command).getSecond();
		if (argument[0]==null)
		{
			System_Out_Display.addSaveError("SortModule.execute: " +
					"bad command format: second argument contains a null command");
			return null;
		}

		if ( LOGGER.isDebugEnabled())
		{
			System_Out_Display.addSaveMsg("SortModule.execute(" + argument[0] + ")");
		}

		// ----- "NEW" command
		if (argument[0].compareTo("NEW")==0)
		{
			if (!(((couple)command).getFirst() instanceof DocMM))
			{
				System_Out_Display.addSaveError("SortModule.execute: 'NEW': " +
						"bad command format: first argument should be DocMM type" +
						" and is = " + ((couple)command).getFirst().getClass() );
				return null;
			}
			DocMM theDoc = (DocMM)((couple)command).getFirst();

			// Automatic filtering is skipped when any recipient still to be delivered, after
			// login-name normalisation, equals the loginNoAutomaticFilters property ignoring case.
			// The first match ends the scan.
			boolean automaticTreatmentAllowed = true;
			if (theDoc.recipientsStillToDeliver!=null)
			{
				String recipient = null;
				for (int i = 0; i<theDoc.recipientsStillToDeliver.size(); i++)
				{
					recipient = theDoc.recipientsStillToDeliver.elementAt(i);
					recipient = UserParam.normalizeUserLoginName(recipient,thisLorratecApplication.getApplicationName());
					if (recipient.equalsIgnoreCase(thisLorratecApplication.getProperties("loginNoAutomaticFilters")))
					{
						automaticTreatmentAllowed=false;
						break;
					}
				}
			}
			if (automaticTreatmentAllowed)
			{
				if (LOGGER.isDebugEnabled())
				{
				  System_Out_Display.addSaveMsg("SortModule.execute: NEW DOC = "+theDoc);
				}
				// The boolean from newDocument is ignored, and NEW answers null once the switch is
				// left.
				newDocument(theDoc);
			}
		}

		// ----- "DELETE" command
		else if (argument[0].compareTo("DELETE")==0)
		{
			if (!(((couple)command).getFirst() instanceof DocMM))
			{
				System_Out_Display.addSaveError("SortModule.execute: 'DELETE': " +
						"bad command format: first argument should be String type" +
						" and is = " + ((couple)command).getFirst().getClass() );
				return null;
			}
			DocMM doc = (DocMM)((couple)command).getFirst();
			try
			{
				// Internal scheduler tables are cleaned only when the publisher-table delete
				// reports success. A false result or an exception leaves them untouched.
				if (mLorratecSQL.deleteFromPublisherTables(doc))
				{
					myScheduler.deleteFromInternalTables(doc);
				}
			}
			catch( Throwable t )
			{
				System_Out_Display.addSaveError(t, "Impossible to DELETE document ["
						+doc.getId()+"] from TM-Publisher tables");
			}
		}

		// ----- "SCHEDULER" command
		else if (argument[0].compareTo("SCHEDULER")==0)
		{
			if (!(((couple)command).getFirst() instanceof Scheduler))
			{
				System_Out_Display.addSaveError("SortModule.execute: 'SCHEDULER': " +
						"bad command format: first argument should be 'Scheduler' " +
						"type and is = " + ((couple)command).getFirst().getClass() );
				return null;
			}
			// Replaces any earlier scheduler reference. Every later command that stores or deletes
			// lines uses this one.
			myScheduler = (Scheduler)((couple)command).getFirst();
		}

		// ----- "GET_LAYOUTLIGHTS" command
		else if (argument[0].compareTo("GET_LAYOUTLIGHTS")==0)
		{
			// Returns the field itself rather than a copy, so callers share the vector that finish
			// later empties.
			return layoutLights;
		}

		// ----- "NEW_MEDIA" command
		else if ( argument[0].compareTo( "NEW_MEDIA" ) == 0 )
		{
			// Answers the new media index. A payload of another type raises ClassCastException,
			// and the IllegalArgumentException from newMedia is not caught here either, so both
			// reach the caller.
			return newMedia( (MediumInCreationInfo )((couple)command).getFirst() );
		}

		// ----- "DAILY_ACTIONS_LOADED" command
		else if (argument[0].compareTo("DAILY_ACTIONS_LOADED")==0)
		{
			return null;
		}

		else
		{
			System_Out_Display.addSaveError("SortModule.execute: " +
					"bad command format: second argument contains unknown command [" +
					argument[0] + "]" );
			return null;
		}
		// Reached after NEW, DELETE and SCHEDULER have done their work, so those three always
		// answer null.
		return null;
	}

	/**
	 * finish and dispose the extension. Use this if you use external resources.
	 * @return always <B>false</B>
	 */
	@Override
	public boolean finish()
	{
		if (layoutLights!=null)
		{
			// The vector is emptied as well as dropped, so a caller still holding the list from
			// GET_LAYOUTLIGHTS sees it cleared.
			layoutLights.removeAllElements();
			layoutLights = null;
		}

		filters = null;
		if (mLorratecSQL!=null)
		{
			mLorratecSQL.closeDataBaseConnection();
			mLorratecSQL = null;
		}
		myScheduler = null;
		return false;
	}

	/**
	 * this is the index of the extension as provided by the index attribute
	 * during the creation of the extension
	 * @return return the current index of this extension
	 */
	@Override
	public String getIndex() { return index; }

	/**
	 * set the index of the extension
	 * @param theIndex the identifier of the extension
	 * @return always <b>false</b>
	 */
	@Override
	public boolean setIndex( String theIndex )
	{
		index = theIndex;
		return false;
	}

	/**
	 * Builds lines for every element of the document against every filter in list order, then
	 * sends them to the scheduler in one call together with the document. An exception stops the
	 * remaining elements and also skips the send; it is logged, and the method still returns true.
	 */
	private boolean newDocument( DocMM newDoc )
	{
		if ( LOGGER.isDebugEnabled())
		{
			System_Out_Display.addSaveMsg("SortModule.newDocument: " +
					newDoc.getId() +
					", seriesIUID: " + newDoc.getFirstSeriesIUID() +
					", studyIUID: " + newDoc.getFirstStudyIUID());
		}

		TMPFilter filter = null;
		Vector currentLayouts = null;
		LayoutLight layout = null;
		// Both vectors are reused for every element and filter pair. getReferrings clears them and
		// fills them again on each call.
		Vector currentReferrings = new Vector();
		Vector unknownReferrings = new Vector();
		Doctor referring = null;
		int mediaI = -1;
		Vector lines = new Vector();
		MediaElementLine line = null;
		boolean referringOK = false;
		boolean atLeastOneCorrectReferringFound = false;
		String name = null;
		String language = null;

		try
		{
			for (basicElHeader bel:newDoc.getElementsVector())
			{
				for (int f=0; f<filters.size();f++)
				{
					filter = filters.elementAt(f);
					if ( LOGGER.isDebugEnabled())
					{
					  System_Out_Display.addSaveMsg("SortModule.newDocument: " +
							"element [" + bel.getId() +
							((bel instanceof ElMM) ? (", seriesIUID: "+((ElMM)bel).getSeriesInstanceUID() +
							", studyIUID: "+((ElMM)bel).getStudyInstanceUID()) : "") + "], " +
							"filter = " + filter.getName() );
					}
					// Recompressed documents never yield lines. The check sits after the debug
					// log, so each element and filter pair is still logged.
					if( newDoc.isRecompression() ) continue;
					if( !filter.isAutomaticFilter() ) continue;
					if( !filter.isInScope( bel ) ) continue;

					// A filter's own language wins over the application property. A referring's
					// language overrides both when the line is built below.
					if (filter.getLanguage()!=null)
						language = filter.getLanguage();
					else
						language = thisLorratecApplication.getProperties("language");

					//Get the referrings of this element, as the filter tells us and,
					//as a result, update the unknown referrings list
					atLeastOneCorrectReferringFound = getReferrings(filter,bel,
							currentReferrings,unknownReferrings);

					// Unknown physician strings are recorded on every filter pass that collected
					// any, not only when no known referring was found.
					if (!unknownReferrings.isEmpty())
					{
						// update list of unknownReferrings
						updateReferringPhysicianTable(unknownReferrings);
					}

					if( atLeastOneCorrectReferringFound )
					{
						// Reset for each filter that found a known referring. It becomes true once
						// any layout of the current referring adds a line.
						referringOK = false;

						for ( int r = 0 ; r < currentReferrings.size() ; r++ )
						{
							referring = (Doctor)currentReferrings.elementAt(r);
							System_Out_Display.addSaveMsg("SortModule.newDocument: " +
									"element [" + bel.getId() +
									((bel instanceof ElMM) ? (", seriesIUID: "+((ElMM)bel).getSeriesInstanceUID() +
									", studyIUID: "+((ElMM)bel).getStudyInstanceUID()) : "") + "], " +
									"filter = [" + filter.getName() +
									"], referring = " + referring);

							// Each entry is a couple of a layout and a destination queue index. It
							// comes from the referring's ReferringMedia rows when the filter asks
							// for that, otherwise from the filter.
							currentLayouts = getLayouts(filter, referring);

							// An empty or null layout list is only logged; the loop below then
							// adds no line.
							if (currentLayouts==null || currentLayouts.isEmpty())
							{
								System_Out_Display.addSaveError("SortModule.newDocument: " +
										"no correct layouts for filter "+
										" [" + filter.getName() +
										" ==> impossible to use it");
							}
							for( int l=0; currentLayouts!=null && l<currentLayouts.size(); l++ )
							{
								layout = (LayoutLight)((couple)currentLayouts.elementAt(l)).getFirst();
								int destinationMedia = ((Integer)((couple)currentLayouts.elementAt(l)).getSecond()).intValue();

								if( layout.isInScope( bel ) )
								{
									// Looks for an existing medium of this layout that shares the
									// filter's criteria. A result of -1 means either that none
									// matched or that the last match is too full.
									MediaIInfo mediaIInfo = getMediaIFromDB( filter, bel, layout, referring );
									mediaI = mediaIInfo.getNewMediaI();
									System_Out_Display.addSaveMsg("SortModule.newDocument: mediaI = " + mediaIInfo);

									name = null;
									// A new medium's name comes, in this order, from the full
									// previous medium, the filter's media name, the patient name,
									// or an empty string. Example: a full previous medium named
									// 'Exam' is renamed 'Exam (1)' and the new one becomes 'Exam
									// (2)'. A previous 'Exam (3)' gives 'Exam (4)'.
									if( mediaI == -1 )
									{
										// no last medium to add the new element -> generate a new empty medium
										mediaI = getNewMediaI();
										if (mediaIInfo.getPreviousMediaName()!=null)
										{
											// Add "(1)" at the end of the previous name if the full media is not indexed
											int previousIndex = mediaIInfo.getMediaIndexFromName( mediaIInfo.getPreviousMediaName() );
											// The previous medium has no trailing index, so it is
											// renamed through the scheduler with index 1. Both
											// media then carry numbered names.
											if( previousIndex == -1 )
											{
												myScheduler.updateMediaName( mediaIInfo.getPreviousMediaI(), mediaIInfo.createMediaName( mediaIInfo.getMediaStrictNameFromName( mediaIInfo.getPreviousMediaName() ), 1 ) );
												previousIndex = 1;
											}
											name = mediaIInfo.createMediaName( mediaIInfo.getMediaStrictNameFromName( mediaIInfo.getPreviousMediaName() ), previousIndex + 1 );
										}
										else if( filter.getMediaName() != null && !filter.getMediaName().isEmpty() )
										{
											name = filter.getMediaName();
										}
										else if( bel instanceof ElMM && ((ElMM) bel ).getPatient() != null )
										{
											name = ((ElMM)bel).getPatient().getName();
										}
										else
										{
											name = "";
										}
									}

									// An element already linked to this media index in
									// ElementMedia gets no second line, and then referringOK is
									// not set by this layout.
									if( !elementAlreadyInMedia( mediaI, bel ) )
									{
										// Automatic lines are audited under "FILTER " plus the
										// filter name, with an empty entity, IP and OS user.
										MediaAuditInfo automaticMediaAutidInfo = new MediaAuditInfo();
										automaticMediaAutidInfo.setUser( "FILTER " + filter.getName() );
										automaticMediaAutidInfo.setUserEntity( "" );
										automaticMediaAutidInfo.setUserIp( "" );
										automaticMediaAutidInfo.setOsUser( "" );

										line = createNewLine( filter, bel.getId(), layout,
												referring, mediaI, destinationMedia, name,
												((referring!=null) && referring.getLanguage()!=null ? referring.getLanguage() : language),
												null, automaticMediaAutidInfo );
										lines.addElement( line );
										referringOK = true;
									}
								}
								else
								{
									System_Out_Display.addSaveMsg( "SortModule.newDocument = criterion of the layout is not satisfied :"
											+ layout.getName() );
								}
							}
							// Without multiple referrings allowed, the first referring that added
							// at least one line ends the loop. Referrings that added none let the
							// loop continue.
							if( !allowMultipleReferrings && referringOK)
								// no need to continue if only one creation is allowed
								break;
						}
					}

					// Reported when no known referring was found, some unknown strings were
					// collected and the filter does not force creation. In that case getReferrings
					// has left currentReferrings empty.
					if( !atLeastOneCorrectReferringFound && !unknownReferrings.isEmpty() & !filter.mustAlwaysCreate() )
					{
					  System_Out_Display.addSaveError("SortModule.newDocument: " +
								"no correct referring for ["+bel.getId()+
								((bel instanceof ElMM) ? (", seriesIUID: "+((ElMM)bel).getSeriesInstanceUID() +
								", studyIUID: "+((ElMM)bel).getStudyInstanceUID()) : "") + "]");
					}
					if (!referringOK)
					{
						System_Out_Display.addSaveMsg("WARNING: SortModule.newDocument: " +
						"none of the referrings of ["+bel.getId() +
						((bel instanceof ElMM) ? (", seriesIUID: "+((ElMM)bel).getSeriesInstanceUID() +
						", studyIUID: "+((ElMM)bel).getStudyInstanceUID()) : "") + "] wants a media");
					}
					// An exclusive filter that found a known referring skips the remaining filters
					// for this element only. The outer loop then moves on to the next element.
					if (atLeastOneCorrectReferringFound && filter.isExclusiveFilter())
					{
						break;
					}
				}
			}
			// Lines from all elements and filters go out together, with the document wrapped in a
			// one-element vector.
			sendLinesToScheduler( lines, VectorUtilities.newVector( newDoc ) );
		}
		catch( Exception e )
		{
			System_Out_Display.addSaveError( e, "SortModule.newDocument: " +
					"impossible to treat document [" + newDoc.getId() +
					", seriesIUID: " + newDoc.getFirstSeriesIUID() +
					", studyIUID: " + newDoc.getFirstStudyIUID() + "]" );
		}
		newDoc = null;
		return true;
	}

	/**
	 * Inserts each unknown physician string into UnknownReferring unless a row whose name starts
	 * with its first 50 characters already exists. Example: a 70-character string is matched by
	 * LIKE on its first 50 characters followed by %. New rows get checked 0 and alias 0, and alias
	 * 0 is what checkUnknownReferring reads as not yet mapped. Each string has its own try, so one
	 * failure does not stop the others.
	 */
	private void updateReferringPhysicianTable( Vector referrings )
	{
		for ( int i=0; i<referrings.size(); i++ )
		{
			try
			{
				ResultSet rs = mLorratecSQL.executeQuery( "SELECT name FROM UnknownReferring WHERE name like "+
						util_2.Quote(((String)referrings.elementAt(i)).substring(0,Math.min(50,((String)referrings.elementAt(i)).length()))+"%") + ";" );
				if ( !rs.next() )
				{
					executeUpdate( "INSERT INTO UnknownReferring (name,checked,alias) VALUES ("
							+util_2.Quote( (String)referrings.elementAt(i) )+",0,0);" );
				}
			}
			catch( Throwable t )
			{
				System_Out_Display.addSaveError( t, "" );
			}
		}
	}

	/**
	 * Creates a medium from a manual request. It finds the manualCreation filter and the named
	 * layout, maps the queue name to its index, allocates a fresh media index and builds one line
	 * per requested element id. Each of these four steps throws IllegalArgumentException on
	 * failure, so nothing is sent unless all of them succeed.
	 */
	private int newMedia( MediumInCreationInfo mediumInCreationInfo ) throws IllegalArgumentException
	{
		// Default manualCreation filter
		boolean found = false;
		int i = 0;
		TMPFilter filter = null;
		// Stops at the first filter whose name is exactly manualCreation. The same exact-match
		// search is then used for the layout name.
		while( i < filters.size() )
		{
			filter = filters.elementAt(i);
			if ( filter.getName().equals("manualCreation"))
			{
				found = true;
				break;
			}
			i++;
		}
		if ( !found )
		{
			System_Out_Display.addSaveError("SortModule.newMedia: 'manualCreation' filter not found");
			throw new IllegalArgumentException( "Default manualCreation filter not found" );
		}

		// Layout
		LayoutLight layout = null;
		i = 0;
		found = false;
		while( i < layoutLights.size() )
		{
			layout = layoutLights.elementAt(i);
			if ( layout.getName().equals(mediumInCreationInfo.getLayoutName()))
			{
				found = true;
				break;
			}
			i++;
		}
		if ( !found )
		{
			throw new IllegalArgumentException( "Layout name incorrect: " + mediumInCreationInfo.getLayoutName() );
		}

		// Queue
		int queue = -1;
		int mediaI;
		try
		{
			queue = Correspondancies.getIFromExportMedia( mediumInCreationInfo.getQueueName() );
			mediaI=-1;
		}
		catch( Exception e )
		{
			System_Out_Display.addSaveError( e, "SortModule.newMedia: queue id" );
			throw new IllegalArgumentException( "Queue name incorrect" );
		}

		// mediaI
		try
		{
			mediaI = getNewMediaI();
		}
		catch(Exception e)
		{
			System_Out_Display.addSaveError( e, "SortModule.newMedia: mediaI" );
			throw new IllegalArgumentException( "Impossible to get a new media index" );
		}


		// Create MediaElementLines
		Vector lines = new Vector();
		// An empty element list adds no lines, but the new media index is still consumed, returned
		// and sent with an empty vector.
		for( i = 0; i < mediumInCreationInfo.getElIdsForThisMedium().size(); i++ )
		{
			// Only the first line carries the requested media name, and the rest pass null. The
			// language falls back to the application property when the request gives none.
			lines.addElement(
				createNewLine( filter, mediumInCreationInfo.getElIdsForThisMedium().elementAt(i),
						layout, mediumInCreationInfo.getReferring(), mediaI, queue, (i==0)?mediumInCreationInfo.getMediaName():null,
						mediumInCreationInfo.getLanguage() !=null ? mediumInCreationInfo.getLanguage() : thisLorratecApplication.getProperties("language"),
						mediumInCreationInfo.getAnonymizationInfo(), mediumInCreationInfo.getAuditInfo() ) );
		}

		System_Out_Display.addSaveMsg("SortModule.newMedia: " + lines.toString() );
		// No document accompanies manual lines, so null is passed as the document list.
		sendLinesToScheduler( lines, null );

		return mediaI;
	}

	/**
	 * Fills currentReferrings with the known physicians who receive media and unknownReferrings
	 * with physician strings found in neither table. It returns true when at least one known
	 * physician was found, whether or not that physician receives media. A filter that must always
	 * create yields a single null referring and true; an element with no ordering physician name
	 * yields a single null referring and false. Both vectors are then cleared of duplicates.
	 */
	private boolean getReferrings( TMPFilter filter, basicElHeader bel,
			Vector currentReferrings, Vector unknownReferrings )
	{
		currentReferrings.removeAllElements();
		unknownReferrings.removeAllElements();
		ResultSet rs = null;
		String sql = null;
		String phys = null;
		StringTokenizer physST = null;
		String name = null;
		String id = null;
		int i = 0;
		int j = 0;
		boolean isNumber = false;
		boolean atLeastOneCorrectRef = false;
		if( !filter.mustAlwaysCreate() )
		{
			if( bel instanceof ElMM && ((ElMM)bel).getOrderingPhysician() != null && ((ElMM)bel).getOrderingPhysician().getName() != null )
			{
				// The ordering physician name may hold several physicians separated by '<', each
				// read as id then name. Example: the part '0042,AB>' gives id 42 and name AB after
				// the steps below. A part with no id token makes nextToken throw, and the catch
				// only logs it.
				StringTokenizer st = new StringTokenizer( ((ElMM)bel).getOrderingPhysician().getName(), "<" );
				while( st.hasMoreTokens() )
				{
					try
					{
						phys = st.nextToken();
						physST = new StringTokenizer( phys, "," );

						id = physST.nextToken();
						if (id!=null)
						{
							// Trailing '>' and '^' are removed one at a time until none remain, so
							// '12>^' becomes '12'.
							while (id.endsWith(",") || id.endsWith(">") || id.endsWith("^"))
							{
								id = id.substring(0,id.length()-1);
							}
							// look for non numeric character id while it should be a number
							i=0;
							isNumber = true;
							while (i<id.length())
							{
								if (!Character.isDigit(id.charAt(i)))
								{
									isNumber = false;
									break;
								}
								i++;
							}
							// Numeric ids lose their leading zeros, so '007' is looked up as '7'.
							// An empty id also passes the digit test; it fails the conversion just
							// as a number too large for int does, and in both cases the failure is
							// only logged and the id is kept unchanged.
							if (isNumber)
							{
								// get rid of leading zeros
								try
								{
									id = Integer.valueOf(id).toString();
								}
								catch(Exception e)
								{
									System_Out_Display.addSaveError("SortModule.getReferrings: " +
											"impossible to convert ["+id+"] to integer");
								}
							}
						}



						// The name is cut at its first '>'. When there is no second token the name
						// becomes null, and the query then compares name with the quoted null.
						if( physST.hasMoreTokens() )
						{
							name = physST.nextToken();
							if( !name.isEmpty() )
							{
								i=name.indexOf(">");
								if (i>=0)
								{
									name = name.substring(0,i);
								}
							}
						}
						else
						{
							name = null;
						}
						// check both refID AND name of ReferringPhysician
						sql = "SELECT * FROM ReferringPhysician WHERE refID="+util_2.Quote(id)+" OR name="+util_2.Quote(name)+";";
						System_Out_Display.addSaveMsg( "SortModule.getReferrings: " +
								"sql = ["+sql+"]" );
						rs = mLorratecSQL.executeQuery( sql );

						Doctor ref = null;
						if( !rs.next() )
						{
							// For the unknown-referring lookup the raw part keeps both id and name
							// but loses trailing ',' and '>'. A trailing '^' stays in this string.
							while (phys.endsWith(",") || phys.endsWith(">"))
							{
								phys = phys.substring(0,phys.length()-1);
							}
							ref = checkUnknownReferring(phys,unknownReferrings);
						}
						else
						{
							ref = new Doctor( rs.getInt("refI"),rs.getString("name"),rs.getString("refID"),null );
							ref.setReceivesMedia( (rs.getInt("export")==0)? false : true );
							ref.setLanguage( rs.getString("language") );
						}

						// Any resolved physician marks the element as having a correct referring,
						// even one that does not receive media. That physician is logged but not
						// added to the list.
						if (ref!=null)
						{
							atLeastOneCorrectRef = true;

							if( ref.receivesMedia() )
							{
								currentReferrings.addElement( ref );
								System_Out_Display.addSaveMsg( "SortModule.getReferrings: " +
										"new referring ["+ref.getName()+","+ref.getPrimaryIdentifierValue()+
										"] for element " + bel.getId() );
							}
							else
							{
								System_Out_Display.addSaveMsg( "SortModule.getReferrings: " +
										"no creation for referring [" + ref.getName() +
										"] for element " + bel.getId() );
							}
						}
					}
					catch( Throwable e )
					{
						System_Out_Display.addSaveError( e, "SortModule.getReferrings: " +
								"impossible to read the ReferringPhysician table: " + e.toString() );
					}
				}
				st = null;
			}
			else
			{
				// With no ordering physician, one null referring still lets the filter create
				// media, while the false result records that no known referring was found.
				currentReferrings.addElement( (Doctor)null );
			}
		}
		else
		{
			atLeastOneCorrectRef = true;
			currentReferrings.addElement( (Doctor)null );
		}

		// Remove multiple occurence (identical values) in the 2 vectors of referrings
		if (currentReferrings.size()>1)
		{
			i = 0;
			Doctor d1 = null;
			Doctor d2 = null;
			do
			{
				d1 = (Doctor)currentReferrings.elementAt(i);
				if (d1!=null && i+1<currentReferrings.size() )
				{
					j = i+1;
					do
					{
						d2 = (Doctor)currentReferrings.elementAt(j);
						if (d2.equals(d1))
							currentReferrings.removeElementAt(j);
						else
							j++;
					}
					while (j<currentReferrings.size() );
				}
				i++;
			}
			while (i<currentReferrings.size());
		}

		// The same in-place removal for the unknown strings, with null entries skipped on both
		// sides of the comparison.
		if (unknownReferrings.size()>1)
		{
			i = 0;
			String d1 = null;
			String d2 = null;
			do
			{
				d1 = (String)unknownReferrings.elementAt(i);
				if (d1!=null && i+1<unknownReferrings.size() )
				{
					j = i+1;
					do
					{
						d2 = (String)unknownReferrings.elementAt(j);
						if (d2!=null && d2.equals(d1))
							unknownReferrings.removeElementAt(j);
						else
							j++;
					}
					while (j<unknownReferrings.size() );
				}
				i++;
			}
			while (i<unknownReferrings.size());
		}

		return atLeastOneCorrectRef;
	}

	/**
	 * Looks up a raw physician string in UnknownReferring. An absent string is added to
	 * unknownReferrings and yields null. A present string yields null unless its alias names a
	 * ReferringPhysician refI, and then that physician is returned with its export flag but no
	 * language. An SQL error is logged and yields null, and the string is not queued.
	 */
	private Doctor checkUnknownReferring(String ref, Vector unknownReferrings)
	{
		String sql = "SELECT * FROM UnknownReferring WHERE name="+util_2.Quote(ref)+";";

		ResultSet rs = null;

		try
		{
			rs = mLorratecSQL.executeQuery( sql);

			if (!rs.next())
			{
				unknownReferrings.addElement(ref);
				return null;
			}
			int refI = rs.getInt("alias");

			// Alias 0 is the value updateReferringPhysicianTable inserts, and here it means no
			// physician has been assigned to the string yet.
			if (refI==0) return null;

			sql = "SELECT * FROM referringPhysician WHERE refI="+refI+";";
			rs = mLorratecSQL.executeQuery(sql);
			if (!rs.next())
				return null;
			Doctor d = new Doctor( rs.getInt("refI"),rs.getString("name"),rs.getString("refID"),null );
			d.setReceivesMedia((rs.getInt("export")==0)? false : true );
			return d;
		}
		catch(Throwable t)
		{
			System_Out_Display.addSaveError(t,"Error reading database, with sql = ["+sql+"]");
			return null;
		}
	}

	/**
	 * Returns couples of a layout and its destination queue index. When the filter uses referring
	 * layouts and a referring is given, each ReferringMedia row of that physician adds every
	 * loaded layout with the same name. If nothing matched or the query failed, the filter's own
	 * layout list is returned instead.
	 */
	private Vector getLayouts( TMPFilter filter, Doctor referring )
	{
		Vector layouts = new Vector();
		int i = 0;
		int mediaI = 0;
		String layoutName = null;
		String queue = null;
		LayoutLight layout = null;
		if( filter.getLayoutReferring() && referring != null )
		{
			ResultSet rs = null;
			try
			{
				String sql = "SELECT contentLayoutID,media FROM ReferringMedia WHERE refI=" + referring.getDoctorI() + ";";
				rs = mLorratecSQL.executeQuery( sql );
				while( rs.next() )
				{
					layoutName = rs.getString("contentLayoutID");
					queue = rs.getString("media");

					i=0;
					while( i < layoutLights.size() )
					{
						layout = layoutLights.elementAt(i);
						if( layout.getName().equals(layoutName) )
						{
							// An empty or missing queue name uses the layout's media type. So does
							// a queue name that the correspondence lookup rejects.
							if( queue == null || queue.isEmpty() )
							{
								// no queue given: use the media type of the layout
								mediaI = layout.getMediaType();
							}
							else
							{
								try
								{
									mediaI = Correspondancies.getIFromExportMedia( queue );
								}
								catch( LorratecDBException tdb )
								{
									// Bad queue ID
									System_Out_Display.addSaveError( "SortModule.getLayouts: " +
											"referring = [" + referring + "] : bad queue in the " +
											"ReferringMedia table: [" + queue + "]" );
									mediaI = layout.getMediaType();
								}
							}
							layouts.addElement( new couple<LayoutLight,Integer>( layout, mediaI ) );
						}
						i++;
					}
				}
			}
			catch(Throwable e)
			{
				System_Out_Display.addSaveError( e, "SortModule.getLayouts: " +
						"impossible to get layouts: " + e.toString() );
			}
		}

		// This fallback also covers a null referring or a filter that does not use referring
		// layouts, since the vector is still empty in those cases.
		if( layouts.isEmpty() )
		{
			layouts = filter.getLayouts();
		}

		return layouts;
	}

	/**
	 * Finds the highest media index of the same layout and filter, or a linked filter, whose
	 * elements share the filter's specifics with this element and whose state is not excluded. It
	 * then checks whether adding the element would overflow that medium. The result holds that
	 * index, -1 when nothing matched, or -1 plus the previous index and name when the medium is
	 * full.
	 */
	private MediaIInfo getMediaIFromDB( TMPFilter filter, basicElHeader bel,
			LayoutLight layout, Doctor referring )
	{
		int mediaI = -1;
		int[] specific = null;

		// ----- generation of the SQL request
		// a failure in a specific is not treated at this moment

		// 1. Get a list of media available for the given element and filter
		StringBuffer sql = new StringBuffer("SELECT DISTINCT mediaI FROM ElementMedia, MMel, Patient, PersonIdentifier " +
				"WHERE ElementMedia.elID=MMel.elID AND MMel.patientI=Patient.patientI  AND PersonIdentifier.patientI = Patient.patientI" );

		// 2. if specifics : add other filtering restrictions
		int i;
		// Each specific is an int array. Its element 1 selects the criterion and its element 2,
		// when present, selects a sub-criterion. An unknown code at element 1 adds nothing.
		for ( i=0;i<filter.getSpecifics().size();i++ )
		{
			specific = (int[])filter.getSpecifics().elementAt(i);
		    // A failure inside one specific is logged and skips only that criterion. The query is
		    // then less restrictive rather than aborted.
		    try
		    {
    			switch( specific[1] )
    			{
    				case 102: // creation date
                        // Dates are matched with LIKE and a trailing %, so the formatted calendar
                        // string acts as a prefix test.
                        if( bel.getCreationDate() != null )
                        {
                            sql.append( " AND creationDate like " +
                                    util_2.Quote( util_2.getStringFromCalendar( bel.getCreationDate(), 0 ) + "%" ) );
                        }
    					break;
    				case 103: // element description
                        if( bel.getDescription() != null )
                        {
                            sql.append( " AND description like " +
                                    util_2.Quote("%" + bel.getDescription() + "%") );
                        }
    					break;
    				case 104: // element type
    					sql.append( " AND elementType=" +
                               Correspondancies.getIFromElementType( bel.getElementType() ) );
    					break;
    				case 105: // acquisition date
    					if( ( bel instanceof ElMM ) &&
                            ( specific.length > 2 ) &&
                            ( ( (ElMM)bel ).getAcquisitionDate() != null ) )
    					{
    						switch( specific[ 2 ] )
    						{
    						    // Both sub-criteria compare the element's acquisition date as a
    						    // LIKE prefix. 302 formats it with getStringFromCalendar and 303
    						    // with getStringFromDateCalendar.
    						    case 302: // acquisition date of the element
    						        sql.append( " AND acquisitionDate like '" +
    							        util_2.getStringFromCalendar( ( (ElMM)bel ).
    										getAcquisitionDate(), 0 ) + "%'" );
    						        break;
    						    case 303: // acquisition date of the document
    						        sql.append( " AND acquisitionDate like '" +
	    							    util_2.getStringFromDateCalendar( ( (ElMM)bel ).
										getAcquisitionDate(), 0 ) + "%'" );
    						        break;
    						    default:
    						        System_Out_Display.addSaveError( "SortModule.getMediaIFromDB: " +
		    							            "invalid specific [" + ArrayUtilities.intArrayToString( specific ) +
		    							            "]" );
    						}
    					}
    					break;
    				case 106: // patient
    					if( specific.length > 2 )
    						switch( specific[2] )
    						{
    							case 100: // patient identifiers
    							{
    								if( bel instanceof ElMM &&
                                       ( ( (ElMM)bel ).getPatient() != null ) &&
                                       ( ( (ElMM)bel ).getPatient().getPersonIdentifiers() != null ) )
    								{
    									// The helper builds the identifier condition. When that
    									// text is empty, no patient restriction is added.
    									String idsCondition = LorratecSqlHelper
    												.personIdentifiersSQLCondition(
    														( (ElMM )bel ).getPatient().getPersonIdentifiers());
    									if ( StringUtils.isNotEmpty(idsCondition))
    									{
                                            sql.append(" AND Patient.patientI IN " +
                                                    "(SELECT DISTINCT patientI FROM PersonIdentifier WHERE ")
                                                    .append(idsCondition)
                                                    .append(")");
                                        }
                                    }
    								break;
    							}
    							case 101: // patient name
    							{
    								if( bel instanceof ElMM && ( ( (ElMM)bel ).getPatient() != null ) && ( ( (ElMM)bel ).getPatient().getName() != null ) )
    								{
    									// Spaces, '^' and ',' in the name become '_', which LIKE
    									// treats as a one-character wildcard. Example: 'A^B'
    									// becomes 'A_B' and matches 'A B', 'A,B' or 'A^B'.
    									String patientName = StringUtilities.replace( StringUtilities.replace( StringUtilities.replace( ((ElMM)bel).getPatient().getName(), " ", "_" ), "^", "_" ), ",", "_" );
                                        sql.append( " AND Patient.name LIKE " +
                                                util_2.Quote( patientName) );
                                    }
    								break;
    							}
    							case 200: // patient birth date
    								if( bel instanceof ElMM && ( ( (ElMM)bel ).getPatient() != null ) && ( ( (ElMM)bel ).getPatient().getBirthDate() != null ) )
                                    {
                                        sql.append( " AND Patient.birthdate like '" +
                                             util_2.getStringFromDateCalendar( ( (ElMM)bel ).getPatient().getBirthDate(), 0 ) + "%'" );
                                    }
    								break;
                                default:
                                    System_Out_Display.addSaveError( "SortModule.getMediaIFromDB: "+
                                        "invalid specific [" + ArrayUtilities.intArrayToString(specific) +
                                        "]" );
    						}
    					else
    					{
    						System_Out_Display.addSaveError( "SortModule.getMediaIFromDB: " +
		    						"invalid specific [" + ArrayUtilities.intArrayToString(specific) + "]" );
    					}
    					break;
    				case 107: // exam identifier
    					if( bel instanceof ElMM )
                        {
                            if ( ( ( (ElMM)bel ).getExamIndex() != null ) )
    							sql.append( " AND examIndex=" + util_2.Quote( ( (ElMM)bel ).getExamIndex() ) );
    					}
    					break;
    				case 108: // referring physician
    					if( bel instanceof ElMM && referring != null )
    					{
    						// Restricts the match to media rows of the same referring. With a null
    						// referring, as for filters that always create, no restriction is
    						// added.
    						sql.append( " AND ElementMedia.refI=" ).append( referring.getDoctorI() );
    					}
    					break;
    				case 109: // performing physician
    					if( bel instanceof ElMM && ((ElMM)bel).getPerformingPhysician() != null )
    					{
    						// When both the name and the identifier exist, either may match
    						// through OR. Otherwise whichever one is present is used, and with
    						// neither no restriction is added.
    						if( ( (ElMM)bel ).getPerformingPhysician().getName() != null &&
                               ( (ElMM)bel ).getPerformingPhysician().getPrimaryIdentifierValue() != null )
    							sql.append( " AND ((performingPhysician like " +
    									util_2.Quote( "%" + ( (ElMM)bel ).getPerformingPhysician().getName() + "%" ) +
    									") OR (performingPhysician like " +
    									util_2.Quote( "%" + ( (ElMM)bel ).getPerformingPhysician().getPrimaryIdentifierValue() + "%" ) +
    									"))" );
    						else if( ( (ElMM)bel ).getPerformingPhysician().getName() != null )
    							sql.append( " AND performingPhysician like " +
    									util_2.Quote( "%" + ( (ElMM)bel ).getPerformingPhysician().getName() + "%" ) );
    						else if( ( (ElMM)bel ).getPerformingPhysician().getPrimaryIdentifierValue() != null )
    							sql.append( " AND performingPhysician like " +
    									util_2.Quote( "%" + ( (ElMM)bel ).getPerformingPhysician().getPrimaryIdentifierValue() + "%" ) );
    					}
    					break;
    				case 110: // compression type
    					if( bel instanceof ElMM )
                        {
    						sql.append( " AND compressionType=" + ( (ElMM)bel ).getCompressionType() +
                               " AND compressionVersion=" + ( (ElMM)bel ).getCompressionVersion() );
    					}
    					break;
    				case 111: // modality
    					if( bel instanceof El2D && ((El2D)bel).getModality() != null )
    					{
    						sql.append( " AND modality=" + util_2.Quote( ( (El2D)bel ).getModality() ) );
    					}
    					break;
    				case 112: // exam type
    					if( bel instanceof ElMM && ((ElMM)bel).getExamType() != null )
    					{
    						sql.append( " AND examType=" + util_2.Quote( ((ElMM)bel).getExamType() ) );
    					}
    					break;
    				case 113: // exam orientation
    					if( bel instanceof ElMM && ((ElMM)bel).getExamOrientation() != null )
    					{
    						sql.append( " AND examOrientation=" + util_2.Quote( ((ElMM)bel).getExamOrientation() ) );
    					}
    					break;
    			}
            }
            catch(Exception e)
		    {
                System_Out_Display.addSaveError( "SortModule.getMediaIFromDB: " +
                        "filter [" + filter.getName() + "]: " +
                        "error with specific " + specific + " : " + e.toString() );
		    }
		}

		// 3. add the layout name criterion
		sql.append( " AND contentLayoutID=" + util_2.Quote( layout.getName() ) );

		// 4. exclude media according to their state
		if( !filter.getMergeWithPrinted() )
            sql.append( " AND state NOT IN (2,3,4,5,7)" );
		else
            sql.append( " AND state NOT IN (5,7)" );

		// 5. Prise en compte des filtres "liés"
		if( !filter.getLinkedFilters().isEmpty() )
		{
			// Linked filters widen the match to media of this filter or any linked one. The group
			// is wrapped in parentheses so the ORs stay inside the earlier AND terms.
			sql.append( " AND (filter=" + util_2.Quote( filter.getName() ) );
			for( i = 0 ; i < filter.getLinkedFilters().size() ; i++ )
			{
				sql.append( " OR filter=" + util_2.Quote( (String)filter.getLinkedFilters().elementAt(i) ) );
			}
			sql.append( ")" );
		}
		else
		{
			sql.append( " AND filter=" + util_2.Quote( filter.getName() ) );
		}

		if ( LOGGER.isDebugEnabled())
		{
			System_Out_Display.addSaveMsg("SortModule.getMediaIFromDB: sql = [" + sql + "]" );
		}

		// Execute the request
		ResultSet rs = null;
		try
		{
			// Only the largest mediaI over all rows is kept, so the highest-numbered matching
			// medium is reused. No rows, or a failed query, leaves -1.
			rs = mLorratecSQL.executeQuery( sql.toString() );
			// keep the highest media index
			while( rs.next() ) mediaI = (rs.getInt("mediaI")>mediaI)?rs.getInt("mediaI"):mediaI;
		}
		catch(Exception e) { System_Out_Display.addSaveError( "SortModule.getMediaIFromDB: during query: " + e.toString() ); }

		// check the maximum size
		if (mediaI!=-1 && layout.getLayoutSizeEstimationObject()!=null)
		{
			LayoutSizeEstimation estimator = layout.getLayoutSizeEstimationObject();
			Media media = myScheduler.getMedia( mediaI, true); //Attention : peut retourner un Media null !
			// When the scheduler returns no medium for this index, the index is reused without any
			// size check.
			if( media == null ) return new MediaIInfo( mediaI );

			// -1 marks an estimate not yet computed. It is computed once from the elements loaded
			// for the medium and stored on both media objects the scheduler returned.
			if( media.getMediaSizeEstimation() == -1 )
			{
				Vector elements = loadElementsFromMedia( media );
				long size = estimator.estimateMediumSize( elements );
				Media m = myScheduler.getMedia( mediaI, false); //Attention: peut retourner un Media null !
				if ( m!=null ) m.setMediaSizeEstimation( size );
				media.setMediaSizeEstimation( size );	//set la size du media garde dans la memoire du scheduler
			}

			long additionalSize = estimator.estimateMediumSize( VectorUtilities.newVector( bel ) );
			// When the medium already has a positive estimate, the element's own estimate has the
			// fixed files size taken off.
			if (media.getMediaSizeEstimation()>0)
				additionalSize -= estimator.getFixedFilesSize();

			// The medium counts as full once its current plus added size exceeds 95 % of the
			// maximum, and a negative maximum turns the check off. Example: with a maximum of 700,
			// a current size of 600 and an added 80, the total 680 exceeds 665, so a new medium is
			// started.
			if( estimator.getMaxMediumSize() >= 0 &&
                    ( media.getMediaSizeEstimation() + additionalSize > estimator.getMaxMediumSize() * 0.95 ) )
			{
				// Medium is full
				System_Out_Display.addSaveMsg( "Medium " + mediaI + " is full ==> let's start another medium" );
				MediaIInfo result = new MediaIInfo( -1 );
				result.setPreviousMediaI( media.getMediaI() );
				result.setPreviousMediaName( media.getName() );
				return result;
			}
			else
			{
				if( media != null )
                {
					// The accepted element's size is added to the in-memory estimate at once, so
					// later elements checked against this medium see the grown size.
					media.setMediaSizeEstimation( media.getMediaSizeEstimation() + additionalSize );
                }
			}
		}
		return new MediaIInfo( mediaI );
	}

	/**
	 * Query errors are reported as not present, so the caller then goes on to add the line.
	 */
	private boolean elementAlreadyInMedia( int mediaI, basicElHeader bel )
	{
		if( bel == null ) return false;

		ResultSet rs = null;
		try
		{
			rs = mLorratecSQL.executeQuery( "SELECT elID FROM ElementMedia WHERE mediaI=" + mediaI +
                    " AND elID=" + util_2.Quote( bel.getId() ) + ";" );
			if (!rs.next())
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			System_Out_Display.addSaveError( "SortModule.elementAlreadyInMedia: during query: " +
                    e.toString() );
			return false;
		}
	}

	/**
	 * Reads and increments the stored counter in one transaction. SELECT ... FOR UPDATE locks the
	 * counter row, so two callers cannot receive the same index. Any failure before the commit is
	 * rolled back in finally. A lost connection is rethrown as NoDBconnectionException, and
	 * anything else as LorratecDBException.
	 */
	private int getNewMediaI() throws LorratecDBException, NoDBconnectionException
	{
		int nextMediaI = -1;
		boolean transactionFinished = false;
		try
		{
			mLorratecSQL.startTransaction();
			// lock the counter row
			ResultSet rs = mLorratecSQL.executeQuery( "SELECT nextMediaI FROM InternalCounter FOR UPDATE;" );
			// If the counter table has no row, getInt on the unpositioned cursor throws, and the
			// transaction is rolled back.
			rs.next();
			nextMediaI = rs.getInt(1);
			mLorratecSQL.executeUpdate( "UPDATE InternalCounter SET nextMediaI=" + (nextMediaI+1) + ";" );
			mLorratecSQL.commitTransaction();
			transactionFinished = true;
		}
		catch( NoDBconnectionException e )
    	{
    		throw new NoDBconnectionException("SortModule.getNewMediaI : " +
    				e.toString());
    	}
		catch( Exception e )
		{
			throw new LorratecDBException( "SortModule.getNewMediaI: " +
					"Unable to get the internal counters value : "+e.toString());
		}
		finally
		{
			if ( !transactionFinished )
			{
				mLorratecSQL.rollbackTransactionNoThrow();
			}
		}
		return nextMediaI;
	}


	/**
	 * Builds one line stamped with the current time, no completion time and the "Not ready" queue
	 * state. If the state lookup fails, the exception is swallowed and this method leaves the
	 * state unset.
	 */
	private MediaElementLine createNewLine( TMPFilter filter, String belID, LayoutLight layout,
                                            Doctor referring, int mediaI, int destinationMedia,String name,
                                            String language, AnonymousInfo anonymizationInfo,
                                            MediaAuditInfo auditInfo )
	{
		MediaElementLine mel = new MediaElementLine();
		mel.setArrivalTime( Calendar.getInstance() );
		mel.setCompletionTime( null );
		mel.setElementID( belID );
		mel.setFilterName( filter.getName() );
		mel.setLayoutName( layout.getName() );
		mel.setMediaI( mediaI );
		mel.setQueue( destinationMedia );
		mel.setReferringPhysician( referring );
		mel.setMediaName(name);
		mel.setLanguage(language);
		mel.setAnonymizationInfo(anonymizationInfo);
		mel.setAuditInfo(auditInfo);

		try { mel.setState(Correspondancies.getIFromQueueState("Not ready")); } catch(Exception e) {}

		System_Out_Display.addSaveMsg( "SortModule.createNewLine: " + mel );
		return mel;
	}

	/**
	 * Tries the scheduler's direct store first. Only when that reports false are the same lines
	 * and documents passed to notifyNewLines.
	 */
	private void sendLinesToScheduler(Vector lines, Vector docMMs)
	{
		if ( !myScheduler.storeNewLines(lines, docMMs))
		{
			// error when storing ==> we send the new MediaElementLines to the Scheduler thread
			myScheduler.notifyNewLines(lines, docMMs);
		}
	}


	/**
	 * Pass-through used by updateNextCounters and updateReferringPhysicianTable. Any exception
	 * goes back to the caller.
	 */
	void executeUpdate(String SQLcommand) throws Exception
	{
		mLorratecSQL.executeUpdate( SQLcommand );
	}

	/**
	 * Load all documents from the database and returns their elements in a unique vector
	 * @param media the medium whose elements are loaded
	 * @return the elements, or <B>null</B> if the documents could not be retrieved
	 */
	private Vector loadElementsFromMedia( Media media )
	{
		// 0. Get all element IDs
		Vector elIds = new Vector();
		// The medium's element ids are mapped to document ids, and those documents are loaded
		// under the admin identification. Every element of the loaded documents goes into the
		// returned vector.
		for( int i = 0 ; i < media.getMediaItems().size() ; i++ )
		{
			elIds.addElement( media.getMediaItems().elementAt(i).getElementID() );
		}

		Vector documents = null;
		try
		{
			documents = mLorratecSQL.getDocHeaders( DocMM.getDocIdFromElId( elIds ),
					UserIdentification.getAdminUserIdentification(), false, false );
		}
		catch(Throwable t)
		{
			System_Out_Display.addSaveError( t, "Impossible to retrieve documents for " +
					"media "+ media.getMediaI() + ": elements [" + elIds + "]" );
			return null;
		}

		Vector elements = new Vector();
		DocMM doc = null;
		for( int i = 0 ; i < documents.size() ; i++ )
		{
			doc = (DocMM)documents.elementAt(i);
			for( basicElHeader bel:doc.getElementsVector() )
				elements.addElement( bel );
		}
		return elements;
	}

    /**
     * Result of getMediaIFromDB. It holds the index to reuse or -1, plus the full medium's index
     * and name for naming the next medium. Its helpers parse and build names of the form 'base
     * (n)'.
     */
    private class MediaIInfo
    {
        private int newMediaI = -1;
        private int previousMediaI = -1;
        private String previousMediaName = null;

        public MediaIInfo( int mediaI )
        {
            this.newMediaI = mediaI;
        }

        @Override
        public String toString()
        {
            return "MediaIInfo(new = " + newMediaI + ", previous = " + previousMediaI + ", previous name = [" + previousMediaName + "])";
        }

        public int getNewMediaI() { return this.newMediaI; }

        public int getPreviousMediaI()
        {
            return this.previousMediaI;
        }

        public void setPreviousMediaI( int previousMediaI )
        {
            this.previousMediaI = previousMediaI;
        }

        public String getPreviousMediaName()
        {
            return this.previousMediaName;
        }

        public void setPreviousMediaName( String previousMediaName )
        {
            this.previousMediaName = previousMediaName;
        }

        public int getMediaIndexFromName( String name )
        {
            if( name == null ) return -1;

            // Only the last '(' and the last ')' are used, so only a trailing index counts.
            // Example: 'Head (2)' gives 2, while 'Head' or 'Head )(' gives -1. A non-numeric 'Head
            // (x)' is logged and also gives -1.
            int openingBracket = name.lastIndexOf('(');
            if( openingBracket == -1 ) return -1;

            int closingBracket = name.lastIndexOf(')');
            if( closingBracket == -1 || closingBracket <= openingBracket ) return -1;

            try
            {
                return Integer.valueOf( name.substring( openingBracket + 1, closingBracket ) );
            }
            catch( Throwable t )
            {
                System_Out_Display.addSaveError( t, "Impossible to extract the media index from name [" + name + "]. Returning '1' instead" );
                return -1;
            }
        }

        public String getMediaStrictNameFromName( String name )
        {
            if( name == null ) return null;

            int openingBracket = name.lastIndexOf('(');
            if( openingBracket == -1 ) return name;

            int closingBracket = name.lastIndexOf(')');
            if( closingBracket == -1 || closingBracket <= openingBracket ) return name;

            // Removes the bracket part and the trailing spaces before it, so 'Head (2)' gives
            // 'Head'. Any text after ')' is dropped too.
            return name.substring( 0, openingBracket ).trim();
        }

        public String createMediaName( String name, int index )
        {
            if( name == null ) return null;
            // An index below 1 is raised to 1, so createMediaName("Head", 0) gives 'Head (1)'.
            if( index <= 0 ) index = 1;
            return name + " (" + index + ")";
        }
    }

    /*
     * Marks the layout named by the "defaultLayout" property as the default layout
     */
    private void setDefaultLayout( Vector lls )
    {
        String defaultName = thisLorratecApplication.getProperties("defaultLayout");

        if( defaultName == null || defaultName.isEmpty() )
        {
            return;
        }

        // Only the first layout whose name equals the defaultLayout property, ignoring case, is
        // marked. An empty or missing property changes nothing.
        for( int i = 0 ; i < lls.size() ; i++ )
        {
            if( defaultName.equalsIgnoreCase(((LayoutLight)lls.elementAt(i)).getName()) )
            {
                ((LayoutLight)lls.elementAt(i)).setAsDefaultLayout(true);
                break;
            }
        }
    }

}
