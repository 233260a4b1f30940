/*
 * Binds a daily_action XML element to Java objects through JAXB annotations. The root carries the
 * required attributes name, hour and repetition, and the child elements description, max_duration
 * and republishing. Republishing nests FTP credentials text, a DICOM layout suffix, an element
 * holding only an aet attribute, and external_qr, which pairs a source (ip, port, aet) with a
 * destination (aet). With FIELD access JAXB reads and writes the protected fields directly, so the
 * getters and setters serve only program code and do no checking or conversion.
 */
package lorratec.entity.tms.scheduledtasks.jaxb.republish;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name makes this an anonymous schema type. propOrder fixes the order in which the
 * three child elements are written when marshalling, and it lists Java field names rather than XML
 * element names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "description"
        , "maxDuration"
        , "republishing"
})
@XmlRootElement(name = "daily_action")
public class DailyAction {

    // required = true marks the element as mandatory in the generated schema. Unmarshalling
    // without schema validation still accepts a document that lacks it, and the field is then left
    // null.
    @XmlElement(required = true)
    protected String description;

    // This element is not marked required and is held in a primitive int, so a missing
    // max_duration reads as 0. unsignedShort limits the schema range to 0 to 65535, but the setter
    // accepts any int.
    @XmlElement(name = "max_duration")
    @XmlSchemaType(name = "unsignedShort")
    protected int maxDuration;

    @XmlElement(required = true)
    protected Republishing republishing;

    // These three values are XML attributes of daily_action rather than child elements. They are
    // kept as raw strings, so nothing here parses or checks the hour or repetition format.
    @XmlAttribute(name = "name", required = true)
    protected String name;

    @XmlAttribute(name = "hour", required = true)
    protected String hour;

    @XmlAttribute(name = "repetition", required = true)
    protected String repetition;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int value) {
        this.maxDuration = value;
    }

    public Republishing getRepublishing() {
        return republishing;
    }

    public void setRepublishing(Republishing value) {
        this.republishing = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String value) {
        this.hour = value;
    }

    public String getRepetition() {
        return repetition;
    }

    public void setRepetition(String value) {
        this.repetition = value;
    }

    // The class is static nested, so it can be created without a DailyAction instance, as
    // ObjectFactory does. Its four child elements are written in the propOrder sequence.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "ftpCredentials"
            , "dicomLayoutSuffix"
            , "lorratec"
            , "externalQr"
    })
    public static class Republishing {

        @XmlElement(name = "ftp_credentials", required = true)
        protected String ftpCredentials;

        @XmlElement(name = "dicom_layout_suffix", required = true)
        protected String dicomLayoutSuffix;

        @XmlElement(required = true)
        protected Lorratec lorratec;

        @XmlElement(name = "external_qr", required = true)
        protected ExternalQr externalQr;

        public String getFtpCredentials() {
            return ftpCredentials;
        }

        public void setFtpCredentials(String value) {
            this.ftpCredentials = value;
        }

        public String getDicomLayoutSuffix() {
            return dicomLayoutSuffix;
        }

        public void setDicomLayoutSuffix(String value) {
            this.dicomLayoutSuffix = value;
        }

        public Lorratec getLorratec() {
            return lorratec;
        }

        public void setLorratec(Lorratec value) {
            this.lorratec = value;
        }

        public ExternalQr getExternalQr() {
            return externalQr;
        }

        public void setExternalQr(ExternalQr value) {
            this.externalQr = value;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "repubDicomSource"
                , "repubDicomDestination"
        })
        public static class ExternalQr {

            // Both endpoints are required child elements, and each is an anonymous type whose data
            // lives entirely in attributes.
            @XmlElement(name = "repub_dicom_source", required = true)
            protected RepubDicomSource repubDicomSource;

            @XmlElement(name = "repub_dicom_destination", required = true)
            protected RepubDicomDestination repubDicomDestination;

            public RepubDicomSource getRepubDicomSource() {
                return repubDicomSource;
            }

            public void setRepubDicomSource(RepubDicomSource value) {
                this.repubDicomSource = value;
            }

            public RepubDicomDestination getRepubDicomDestination() {
                return repubDicomDestination;
            }

            public void setRepubDicomDestination(RepubDicomDestination value) {
                this.repubDicomDestination = value;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class RepubDicomDestination {

                @XmlAttribute(name = "aet", required = true)
                protected String aet;

                public String getAet() {
                    return aet;
                }

                public void setAet(String value) {
                    this.aet = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class RepubDicomSource {

                @XmlAttribute(name = "ip", required = true)
                protected String ip;

                /**
                 * port is a primitive int, so an absent port attribute leaves 0. The unsignedShort
                 * type bounds it to 0 to 65535 only when a schema is enforced.
                 */
                @XmlAttribute(name = "port", required = true)
                @XmlSchemaType(name = "unsignedShort")
                protected int port;

                @XmlAttribute(name = "aet", required = true)
                protected String aet;

                public String getIp() {
                    return ip;
                }

                public void setIp(String value) {
                    this.ip = value;
                }

                public int getPort() {
                    return port;
                }

                public void setPort(int value) {
                    this.port = value;
                }

                public String getAet() {
                    return aet;
                }

                public void setAet(String value) {
                    this.aet = value;
                }

            }

        }

        // This class holds only an aet attribute, the same single-attribute shape as
        // RepubDicomDestination.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Lorratec {

            @XmlAttribute(name = "aet", required = true)
            protected String aet;

            public String getAet() {
                return aet;
            }

            public void setAet(String value) {
                this.aet = value;
            }

        }

    }

}
