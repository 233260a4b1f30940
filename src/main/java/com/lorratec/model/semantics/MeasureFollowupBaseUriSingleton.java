/*
 * Holds two base URIs for measure follow-up resources, built once when the class loads: a model
 * base resolved from the application namespace and an instance base resolved from the shared
 * instance base URI, both under the same relative path. Callers fetch the single instance and
 * resolve local names against either base with java.net.URI.resolve; the named graph is one such
 * fixed resolution.
 */
package com.lorratec.model.semantics;

import com.lorratec.model.core.annotation.semantics.InstanceBaseUriSingleton;
import com.lorratec.model.core.annotation.semantics.enums.AppNamespace;

import java.net.URI;

public class MeasureFollowupBaseUriSingleton {
    private final static MeasureFollowupBaseUriSingleton MEASURE_FOLLOWUP_BASE_URI_SINGLETON;

    static {
        // Runs at class initialisation, so the first getInstance call also triggers the
        // InstanceBaseUriSingleton lookup in the constructor.
        MEASURE_FOLLOWUP_BASE_URI_SINGLETON = new MeasureFollowupBaseUriSingleton();
    }

    private URI measureFollowupModelBaseUri;
    private URI measureFollowupInstanceBaseUri;

    private MeasureFollowupBaseUriSingleton() {
        // The trailing slash matters: when a later URI.resolve appends a local name such as
        // "hasBase", it is kept after this segment rather than replacing it.
        final String measureFollowupPath = "MeasureFollowup/";
        this.measureFollowupModelBaseUri = AppNamespace.LORRATEC.resolve(measureFollowupPath);
        this.measureFollowupInstanceBaseUri = InstanceBaseUriSingleton.getInstance().resolve(measureFollowupPath);
    }

    public static MeasureFollowupBaseUriSingleton getInstance() {
        return MEASURE_FOLLOWUP_BASE_URI_SINGLETON;
    }

    public URI getMeasureFollowupModelBaseUri() {
        return measureFollowupModelBaseUri;
    }

    public URI getMeasureFollowupNamedGraph() {
        return resolveAgainstModelBaseUri("Graph/tm-registry");
    }

    public URI getMeasureFollowupInstanceBaseUri() {
        return measureFollowupInstanceBaseUri;
    }

    public URI resolveAgainstModelBaseUri(String uriLocalPart) {
        // A relative local part is appended after the base's last slash; an absolute URI string
        // comes back unchanged.
        return measureFollowupModelBaseUri.resolve(uriLocalPart);
    }

    public URI resolveAgainstInstanceBaseUri(String uriLocalPart) {
        return measureFollowupInstanceBaseUri.resolve(uriLocalPart);
    }
}
