/*
 * Serves as both request and reply: slot 0 records which kind it is, slot 1 the URI set. Instances
 * come only from buildRequest or buildResponse, and the kind-specific getters throw
 * IllegalStateException when read from the wrong kind.
 */
package lorratec.measure.message;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import lorratec.net.Message;

public class GetExistingAnnotationUriSetMessage extends Message {

    private static final long serialVersionUID = -2011922073674557186L;

    /**
     * Private so that the flag in slot 0 is always set by one of the two factories.
     */
    private GetExistingAnnotationUriSetMessage(boolean isResponse, Set<URI> annotationUriSet) {
        put(isResponse);
        put(annotationUriSet);
    }

    public static GetExistingAnnotationUriSetMessage buildRequest(Set<URI> annotationUriSet) {
        return new GetExistingAnnotationUriSetMessage(false, annotationUriSet);
    }

    public static GetExistingAnnotationUriSetMessage buildResponse(Set<URI> annotationUriSet) {
        return new GetExistingAnnotationUriSetMessage(true, annotationUriSet);
    }

    public boolean isResponse() {
        return (Boolean) get(0);
    }

    public Set<URI> getAnnotationUriSet() {
        Set<URI> annotationUriSet = (Set<URI>) get(1);
        // A null set reads back as a new empty HashSet, which is not stored, so adding to it
        // leaves the message unchanged.
        return annotationUriSet != null ? annotationUriSet : new HashSet<>();
    }

    public Set<URI> getRequestAnnotationUriSet() {
        if (isResponse()) {
            throw new IllegalStateException("Request annotation URI set cannot be member of a response message");
        }
        return getAnnotationUriSet();
    }

    public Set<URI> getExistingAnnotationUriSet() {
        if (!isResponse()) {
            throw new IllegalStateException("Response annotation URI set cannot be member of a request message");
        }
        return getAnnotationUriSet();
    }

}
