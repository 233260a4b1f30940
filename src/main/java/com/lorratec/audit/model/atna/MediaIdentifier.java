/*
 * JAXB root element MediaIdentifier wrapping one required MediaType child, such as the objects
 * MediaTypeEnum.getValue returns.
 */
package com.lorratec.audit.model.atna;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "mediaType"
})
@XmlRootElement(name = "MediaIdentifier")
public class MediaIdentifier {

    // required=true is a schema marker only; the setter still accepts a null mediaType.
    @XmlElement(name = "MediaType", required = true)
    protected MediaType mediaType;

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType value) {
        this.mediaType = value;
    }

}
