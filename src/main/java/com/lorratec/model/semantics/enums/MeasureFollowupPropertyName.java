/*
 * Each constant maps to a property URI, resolved from its local name against the measure follow-up
 * model base when the enum initialises, and toString returns that URI's text.
 */
package com.lorratec.model.semantics.enums;

import com.lorratec.model.semantics.MeasureFollowupBaseUriSingleton;

import java.net.URI;

public enum MeasureFollowupPropertyName {
    HAS_BASE("hasBase"),
    HAS_TARGET("hasTarget"),
    VALUE_PERCENT("valuePercent"),
    DOUBLING_TIME_DAYS("doublingTimeDays");

    private final URI uri;

    MeasureFollowupPropertyName(String uriLocalPart) {
        this.uri = MeasureFollowupBaseUriSingleton.getInstance().resolveAgainstModelBaseUri(uriLocalPart);
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return String.valueOf(getUri());
    }
}
