/*
 * JAXB root element ParticipantObjectContainsStudy holding a list of StudyIDs children.
 */
package com.lorratec.audit.model.atna;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "studyIDs"
})
@XmlRootElement(name = "ParticipantObjectContainsStudy")
public class ParticipantObjectContainsStudy {

    @XmlElement(name = "StudyIDs")
    protected List<StudyIDs> studyIDs;

    // Creates the list on first call and returns the live list, which is the only way to add
    // studies since there is no setter; a null or empty list writes no StudyIDs element.
    public List<StudyIDs> getStudyIDs() {
        if (studyIDs == null) {
            studyIDs = new ArrayList<>();
        }
        return this.studyIDs;
    }

}
