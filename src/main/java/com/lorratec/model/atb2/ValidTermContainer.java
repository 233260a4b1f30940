/*
 * Common contract for types that expose an indexed list of valid answer terms.
 */
package com.lorratec.model.atb2;

import java.util.List;

public interface ValidTermContainer {

    List<ValidTerm> getValidTerms();

    void setValidTerms(List<ValidTerm> validTerms);

    ValidTerm getValidTerm(int key);

    void addValidTerm(ValidTerm validTerms);
}
