/*
 * Fetches one document by id from a named remote server and makes it available locally. The
 * server's momo connection comes from the wallet, and a header request must return exactly one
 * header. The document is then retrieved, and the document and its elements are pointed at their
 * default URLs. Failures are sorted by message text: a missing URL or an unloadable document gives
 * null, some errors trigger one connection restart and a second attempt, and errors naming a bad
 * user or a server not running become ServerUnreachableOrBadlyConfiguredException.
 */
package lorratec.entity.tms;

import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.NoUrlException;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.momo.RetrieveAndDisplayParameters;
import lorratec.momo.momo;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.service.RemoteMomoWallet;
import lorratec.service.interfaces.GetHeaderMessage;
import lorratec.util.StringVector;

public final class GetDocOnRemoteServerUtil {

    private GetDocOnRemoteServerUtil() {}

    public static DocMM getElementFromRemoteServer(String docId,String server,RemoteMomoWallet momoWallet, Logger logger) throws ServerUnreachableOrBadlyConfiguredException,Exception {
        try {
        	// Allows exactly one restart-and-retry; a second failure of the same kind returns
        	// null.
        	boolean retried=false;
            DocMM docmm = null;
        	while (true) {
        		try {
                    // The connection and the remote user are fetched again on each pass, so the
                    // retry uses the restarted momo.
                    momo m = momoWallet.getRemoteServerMomo(server);
                    UserIdentification remoteUser = RemoteServersList.getInstance().computeRemoteServerUser(UserIdentification.getAdminUserIdentification(), server);

                    StringVector stringV = new StringVector();
                    stringV.addElement(docId);
                    Message answer = m.sendMessage(new GetHeaderMessage(m.getClientSession().getSessionIdentifier(), stringV, remoteUser, server, false));
                    Vector headers = (Vector) answer.get(0);
                    // Any other header count throws ServerUnreachableOrBadlyConfiguredException,
                    // but the inner catch below receives it. Its message matches none of the
                    // tested phrases, so it leads to a restart and retry, then null, instead of
                    // reaching the caller.
                    if (headers.size() == 1) {
                        docmm = (DocMM) headers.firstElement();
                        if (docmm.getFirstElement() != null) {
                            docmm.getFirstElement().setUrl(null);
                            docmm.getFirstElement().setBackupURL(null);
                        }

                        logger.info("Trying to retrieve [" + docId + "] from server [" + server + "]");
                        RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(true, false, false, true, null, null, true, UserIdentification.getAdminUserIdentification());
                        dm resultDm = m.retrieveDM(docmm, params, null);
                        // This message is matched in the catch below, which turns a failed
                        // retrieve into null without a retry.
                        if (resultDm == null) {
                            throw new Exception("resulting dm==null: impossible to load the document");
                        }
                        // After a successful retrieve, the document and every entry of its element
                        // vector get their default URLs.
                        docmm.setUrl(docmm.getDefaultUrl());
                        for (basicElHeader bel : docmm.getElementsVector()) {
                            bel.setUrl(bel.getDefaultUrl());
                        }
                        
                        return docmm;
                    } else {
                        throw new ServerUnreachableOrBadlyConfiguredException("Impossible to get the document header (" + docId + ") from the remote server [" + server + "]");
                    }
                } catch (NoUrlException nue) {
                    // Logged as INFO since it can be a normal behavior.
                    logger.info("No url for [" + docId + "] on server [" + server + "]");
                    return null;
                } catch (Exception e) {
            	
	            	// Matching is done on the lowercased toString, which holds the exception class
	            	// name as well as the message.
	            	String err = e.toString().toLowerCase();
	            	
	            	if (err.contains("impossible to load the document")) {
                        // Logged as INFO since it can be a normal behavior.
	            		logger.info("[" + docmm + "] not present on server [" + server + "]");
		            	return null;
	            	}
                    else if (err.contains("session is closed") || (!err.contains("probably bad user") && !err.contains("probably not running"))) {
	            		if (retried) {
		            		logger.error("Trying to retrieve [" + docId + "] from [" + server + "]",e);
		                    return null;
	            		} else {
	            			logger.error("Warning: for [" + docId + "] on server [" + server + "]: ",e);
	            			retried=true;
	            			try {
	            				// A failed restart is only logged; the loop still makes its second
	            				// attempt.
	            				momoWallet.restartRemoteServerMomo(server);
	            			} catch (Exception t) {
	            				logger.error("Impossible to restart momo: "+t);
	            			}
	            		}
	            	} else {
                        // This rethrow is passed on to the caller by the outer handler.
                        throw new ServerUnreachableOrBadlyConfiguredException("["+docId+"], server ["+server+"] : "+e.toString());
	            	}
	            }
            }

        } catch (ServerUnreachableOrBadlyConfiguredException sue) {
            throw sue;
        } catch (Exception t) {
            logger.error("",t);
            return null;
        }
    }
    
    /**
     * Reaches callers only through the rethrow in the error classification; its constructor is
     * package-private.
     */
    public static class ServerUnreachableOrBadlyConfiguredException extends Exception {
        ServerUnreachableOrBadlyConfiguredException(String message) {
            super(message);
        }
    }

    
}
