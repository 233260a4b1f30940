package lorratec.upgrade.parser.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB object describing the file restrictedUpgradeClients.upgrade.xml containing restrictions to the upgrade feature.
 *
 * <p>For example :
 * <pre>
 *     &lt;restrictions&gt;
 *          &lt;versions&gt;
 *              &lt;-- version 2.1 is upgradable but not from the following domains -->
 *              &lt;version target="2.1"&gt;
 *                  &lt;refused&gt;
 *                      &lt;addresses&gt;
 *                          &lt;address&gt;*.domain-one.example&lt;/address&gt;
 *                          &lt;address&gt;*.domain-two.example&lt;/address&gt;
 *                      &lt;/addresses&gt;
 *                  &lt;/refused&gt;
 *              &lt;/version&gt;
 *
 *              &lt;-- Nobody is authorized to upgrade to version 2.2 -->
 *              &lt;version target="2.2"&gt;
 *                  &lt;refused&gt;
 *                      &lt;addresses/&gt;
 *                  &lt;/refused&gt;
 *              &lt;/version&gt;
 *
 *              &lt;-- Only some clients are allowed to upgrade to version 2.3 -->
 *              &lt;version target="2.3"&gt;
 *                  &lt;authorized&gt;
 *                      &lt;addresses&gt;
 *                          &lt;address&gt;172.16.1.*&lt;/address&gt;
 *                          &lt;address&gt;203.0.113.*&lt;/address&gt;
 *                          &lt;address&gt;client.example&lt;/address&gt;
 *                      &lt;/addresses&gt;
 *                  &lt;/authorized&gt;
 *              &lt;/version&gt;
 *          &lt;/versions&gt;
 *     &lt;/restrictions&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "versions"
})
@XmlRootElement(name = "restrictions")
public class Restrictions {

    // required only shapes the schema; on unmarshalling a missing element just leaves this field
    // null, which the interpreter treats as "no restrictions".
    @XmlElement(required = true)
    protected Restrictions.Versions versions;

    /**
     * Gets the value of the versions property.
     *
     * @return
     *     possible object is
     *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions }
     */
    public Restrictions.Versions getVersions() {
        return versions;
    }

    /**
     * Sets the value of the versions property.
     *
     * @param value
     *     allowed object is
     *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions }
     */
    public void setVersions(Restrictions.Versions value) {
        this.versions = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "version"
    })
    public static class Versions {

        // Entries keep file order, and the interpreter relies on it because the first entry
        // matching a target decides.
        @XmlElement(required = true)
        protected List<Restrictions.Versions.Version> version;

        /**
         * Gets the value of the version property.
         *
         * @return
         *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions.Version }
         */
        public List<Restrictions.Versions.Version> getVersion() {
            // Lazily created so callers can iterate without a null check; an absent list reads as
            // empty.
            if (version == null) {
                version = new ArrayList<Restrictions.Versions.Version>();
            }

            return version;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(
            name = "", propOrder = {

            }
        )
        public static class Version {

            // Either authorized or refused may be missing from the file, and then this field stays
            // null.
            @XmlElement(required = true)
            protected Restrictions.Versions.Version.Authorized authorized;

            @XmlElement(required = true)
            protected Restrictions.Versions.Version.Refused refused;

            // Compared as plain text against "major.minor", so "2.1" and "2.01" are different
            // targets.
            @XmlAttribute(name = "target")
            protected String target;

            /**
             * Gets the value of the authorized property.
             *
             * @return
             *     possible object is
             *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions.Version.Authorized }
             */
            public Restrictions.Versions.Version.Authorized getAuthorized() {
                return authorized;
            }

            /**
             * Sets the value of the authorized property.
             *
             * @param value
             *     allowed object is
             *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions.Version.Authorized }
             */
            public void setAuthorized(Restrictions.Versions.Version.Authorized value) {
                this.authorized = value;
            }

            /**
             * Gets the value of the refused property.
             *
             * @return
             *     possible object is
             *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions.Version.Refused }
             */
            public Restrictions.Versions.Version.Refused getRefused() {
                return refused;
            }

            /**
             * Sets the value of the refused property.
             *
             * @param value
             *     allowed object is
             *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions.Version.Refused }
             */
            public void setRefused(Restrictions.Versions.Version.Refused value) {
                this.refused = value;
            }

            /**
             * Gets the value of the target property.
             *
             * @return
             *     possible object is
             *     {@link String }
             */
            public String getTarget() {
                return target;
            }

            /**
             * Sets the value of the target property.
             *
             * @param value
             *     allowed object is
             *     {@link String }
             */
            public void setTarget(String value) {
                this.target = value;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "addresses"
            })
            public static class Authorized {

                // A null here and an empty addresses element are not the same thing: the element
                // gives an empty list, its absence gives null, though the interpreter treats both
                // as no addresses.
                @XmlElement(required = true)
                protected Restrictions.Versions.Version.Authorized.Addresses addresses;

                /**
                 * Gets the value of the addresses property.
                 *
                 * @return
                 *     possible object is
                 *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions.Version.Authorized.Addresses }
                 */
                public Restrictions.Versions.Version.Authorized.Addresses getAddresses() {
                    return addresses;
                }

                /**
                 * Sets the value of the addresses property.
                 *
                 * @param value
                 *     allowed object is
                 *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions.Version.Authorized.Addresses }
                 */
                public void setAddresses(Restrictions.Versions.Version.Authorized.Addresses value) {
                    this.addresses = value;
                }

                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "address"
                })
                public static class Addresses {

                    // Each entry is a pattern handed to WildcardMatcher and compared against both
                    // the client's IP and its host name.
                    @XmlElement(required = true)
                    protected List<String> address;

                    /**
                     * Gets the value of the address property.
                     *
                     * @return
                     *     {@link String }
                     */
                    public List<String> getAddress() {
                        // Lazily created, so the interpreter may filter the returned list in place
                        // and change the stored data.
                        if (address == null) {
                            address = new ArrayList<String>();
                        }

                        return address;
                    }
                }
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "addresses"
            })
            public static class Refused {

                // An empty addresses element under refused counts as no refused addresses, so the
                // interpreter then looks at authorized.
                @XmlElement(required = true)
                protected Restrictions.Versions.Version.Refused.Addresses addresses;

                /**
                 * Gets the value of the addresses property.
                 *
                 * @return
                 *     possible object is
                 *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions.Version.Refused.Addresses }
                 */
                public Restrictions.Versions.Version.Refused.Addresses getAddresses() {
                    return addresses;
                }

                /**
                 * Sets the value of the addresses property.
                 *
                 * @param value
                 *     allowed object is
                 *     {@link lorratec.upgrade.parser.jaxb.Restrictions.Versions.Version.Refused.Addresses }
                 */
                public void setAddresses(Restrictions.Versions.Version.Refused.Addresses value) {
                    this.addresses = value;
                }

                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "address"
                })
                public static class Addresses {

                    // Entries are patterns matched against both the IP and the host name; empty
                    // ones are removed before use.
                    @XmlElement(required = true)
                    protected List<String> address;

                    /**
                     * Gets the value of the address property.
                     *
                     * @return
                     *     {@link String }
                     */
                    public List<String> getAddress() {
                        // The same live list is returned every time, so the in-place filtering
                        // done by the interpreter persists on this object.
                        if (address == null) {
                            address = new ArrayList<String>();
                        }
                        return address;
                    }
                }
            }
        }
    }
}
