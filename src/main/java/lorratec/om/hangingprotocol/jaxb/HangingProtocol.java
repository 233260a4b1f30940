package lorratec.om.hangingprotocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An empty propOrder means the child elements may come in any order. filterTags and comparison are
 * optional and stay null when absent. The index, name and description attributes also stay null
 * when absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "hangingProtocol")
public class HangingProtocol {

    protected FilterTags filterTags;
    // JAXB does not enforce required when unmarshalling unless a schema is set on the
    // unmarshaller, so application, display and actions can still be null here.
    @XmlElement(required = true)
    protected Application application;
    @XmlElement(required = true)
    protected Display display;
    protected Comparison comparison;
    @XmlElement(required = true)
    protected Actions actions;
    // index is an Integer, so a missing attribute stays null. Unboxing it without a null test
    // throws NullPointerException.
    @XmlAttribute(name = "index")
    protected Integer index;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "description")
    protected String description;

    public FilterTags getFilterTags() {
        return filterTags;
    }

    public void setFilterTags(FilterTags value) {
        this.filterTags = value;
    }

    /**
     * Gets the value of the application property.
     *
     * @return possible object is {@link Application }
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Sets the value of the application property.
     *
     * @param value allowed object is {@link Application }
     */
    public void setApplication(Application value) {
        this.application = value;
    }

    /**
     * Gets the value of the display property.
     *
     * @return possible object is {@link Display }
     */
    public Display getDisplay() {
        return display;
    }

    /**
     * Sets the value of the display property.
     *
     * @param value allowed object is {@link Display }
     */
    public void setDisplay(Display value) {
        this.display = value;
    }

    public Comparison getComparison() {
        return comparison;
    }

    public void setComparison(Comparison value) {
        this.comparison = value;
    }


    /**
     * Gets the value of the actions property.
     *
     * @return possible object is {@link Actions }
     */
    public Actions getActions() {
        return actions;
    }

    /**
     * Sets the value of the actions property.
     *
     * @param value allowed object is {@link Actions }
     */
    public void setActions(Actions value) {
        this.actions = value;
    }

    /**
     * Gets the value of the index property.
     *
     * @return possible object is {@link Integer }
     */
    public Integer getIndex() {
        return index;
    }

    /**
     * Sets the value of the index property.
     *
     * @param value allowed object is {@link Integer }
     */
    public void setIndex(Integer value) {
        this.index = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * <p/>
     * <p>The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}checks"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    /**
     * The comparison section: how many earlier studies are compared with the current one, in which
     * order, and the layouts used to show them side by side. Absent elements stay null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class Comparison {

        protected CompareWithHistory compareWithHistory;
        protected String compareWithHistoryLayout;
        protected String compareLayout;

        public CompareWithHistory getCompareWithHistory() {
            return compareWithHistory;
        }

        public void setCompareWithHistory(CompareWithHistory value) {
            this.compareWithHistory = value;
        }

        public String getCompareWithHistoryLayout() {
            return compareWithHistoryLayout;
        }

        public void setCompareWithHistoryLayout(String value) {
            this.compareWithHistoryLayout = value;
        }

        public String getCompareLayout() {
            return compareLayout;
        }

        public void setCompareLayout(String value) {
            this.compareLayout = value;
        }

        /**
         * The number of earlier studies to compare with (depth) and the order they are taken in.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class CompareWithHistory {

            @XmlAttribute(name = "depth")
            protected int depth;
            @XmlAttribute(name = "order")
            protected String order;

            public int getDepth() {
                return depth;
            }

            public void setDepth(int value) {
                this.depth = value;
            }

            public String getOrder() {
                return order;
            }

            public void setOrder(String value) {
                this.order = value;
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"checks"})
    public static class Application {

        // The getter returns null when the checks element is absent. Unlike the list getters, it
        // creates nothing.
        protected Checks checks;

        /**
         * The checks field
         */
        public Checks getChecks() {
            return checks;
        }

        /**
         * Sets the value of the checks property.
         */
        public void setChecks(Checks value) {
            this.checks = value;
        }
    }

    // The children may come in any order. doNotPreview, doNotOpen and openPreviewer are optional
    // and stay null when their elements are missing.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class Display {

        protected DoNotPreview doNotPreview;
        protected DoNotOpen doNotOpen;
        @XmlElement(required = true)
        protected Screens screens;
        @XmlElement(required = true)
        protected Viewers viewers;
        // Kept as raw element text with no default, so an absent element reads as null.
        protected String openPreviewer;

        public DoNotPreview getDoNotPreview() {
            return doNotPreview;
        }

        public void setDoNotPreview(DoNotPreview doNotPreview) {
            this.doNotPreview = doNotPreview;
        }

        public DoNotOpen getDoNotOpen() {
            return doNotOpen;
        }

        public void setDoNotOpen(DoNotOpen doNotOpen) {
            this.doNotOpen = doNotOpen;
        }

        /**
         * Gets the value of the screens property.
         *
         * @return possible object is {@link Screens }
         */
        public Screens getScreens() {
            return screens;
        }

        /**
         * Sets the value of the screens property.
         *
         * @param value allowed object is {@link Screens }
         */
        public void setScreens(Screens value) {
            this.screens = value;
        }

        /**
         * Gets the value of the viewers property.
         *
         * @return possible object is {@link Viewers }
         */
        public Viewers getViewers() {
            return viewers;
        }

        /**
         * Sets the value of the viewers property.
         *
         * @param value allowed object is {@link Viewers }
         */
        public void setViewers(Viewers value) {
            this.viewers = value;
        }

        public String getOpenPreviewer() {
            return openPreviewer;
        }

        public void setOpenPreviewer(String openPreviewer) {
            this.openPreviewer = openPreviewer;
        }

        /**
         * <p>Java class for anonymous complex type.
         * <p/>
         * <p>The following schema fragment specifies the expected content contained within this class.
         * <p/>
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}checks"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"checks"})
        public static class DoNotOpen {

            // Null when the checks element is absent. Callers must test for null before calling
            // getOperations.
            protected Checks checks;

            /**
             * The checks field
             */
            public Checks getChecks() {
                return checks;
            }

            /**
             * Sets the value of the checks property.
             */
            public void setChecks(Checks value) {
                this.checks = value;
            }
        }

        /**
         * <p>Java class for anonymous complex type.
         * <p/>
         * <p>The following schema fragment specifies the expected content contained within this class.
         * <p/>
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}checks"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"checks"})
        public static class DoNotPreview {

            // Null when the checks element is absent. Callers must test for null before calling
            // getOperations.
            protected Checks checks;

            /**
             * The checks field
             */
            public Checks getChecks() {
                return checks;
            }

            /**
             * Sets the value of the checks property.
             */
            public void setChecks(Checks value) {
                this.checks = value;
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"screen"})
        public static class Screens {

            // Created on first read, so a Screens with no screen elements yields an empty list
            // rather than null.
            protected List<Screen> screen;
            // optimize and linkage are raw attribute strings with no default. Each is null when
            // its attribute is absent.
            @XmlAttribute(name = "optimize")
            protected String optimize;
            @XmlAttribute(name = "linkage")
            protected String linkage;

            /**
             * Gets the value of the screen property.
             * <p/>
             * <p/>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the screen property.
             * <p/>
             * <p/>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getScreen().add(newItem);
             * </pre>
             * <p/>
             * <p/>
             * <p/>
             * Objects of the following type(s) are allowed in the list
             * {@link Screen }
             */
            public List<Screen> getScreen() {
                if (screen == null) {
                    screen = new ArrayList<Screen>();
                }
                return this.screen;
            }

            /**
             * Gets the value of the optimize property.
             *
             * @return possible object is {@link String }
             */
            public String getOptimize() {
                return optimize;
            }

            /**
             * Sets the value of the optimize property.
             *
             * @param value allowed object is {@link String }
             */
            public void setOptimize(String value) {
                this.optimize = value;
            }

            /**
             * Gets the value of the linkage property.
             *
             * @return possible object is {@link String }
             */
            public String getLinkage() {
                return linkage;
            }

            /**
             * Sets the value of the linkage property.
             *
             * @param value allowed object is {@link String }
             */
            public void setLinkage(String value) {
                this.linkage = value;
            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {})
            public static class Screen {

                // These are primitives, so a missing viewerHorizontally or viewerVertically
                // element reads as 0, the same as an explicit 0.
                protected int viewerHorizontally;
                protected int viewerVertically;
                // Null when the id attribute is absent. Unboxing it without a test throws.
                @XmlAttribute(name = "id")
                protected Integer id;

                /**
                 * Gets the value of the viewerHorizontally property.
                 */
                public int getViewerHorizontally() {
                    return viewerHorizontally;
                }

                /**
                 * Sets the value of the viewerHorizontally property.
                 */
                public void setViewerHorizontally(int value) {
                    this.viewerHorizontally = value;
                }

                /**
                 * Gets the value of the viewerVertically property.
                 */
                public int getViewerVertically() {
                    return viewerVertically;
                }

                /**
                 * Sets the value of the viewerVertically property.
                 */
                public void setViewerVertically(int value) {
                    this.viewerVertically = value;
                }

                /**
                 * Gets the value of the id property.
                 *
                 * @return possible object is {@link Integer }
                 */
                public Integer getId() {
                    return id;
                }

                /**
                 * Sets the value of the id property.
                 *
                 * @param value allowed object is {@link Integer }
                 */
                public void setId(Integer value) {
                    this.id = value;
                }
            }
        }

        // The propOrder puts the single default element before all viewer elements.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"_default", "viewer"})
        public static class Viewers {

            // The field is named _default because default is a Java keyword. The XML element name
            // stays default.
            @XmlElement(name = "default", required = true)
            protected Default _default;
            // The list is created on first read, so with no viewer elements getViewer returns an
            // empty list even though the element is marked required.
            @XmlElement(required = true)
            protected List<Viewer> viewer;

            public Default getDefault() {
                return _default;
            }

            public void setDefault(Default _default) {
                this._default = _default;
            }

            /**
             * Gets the value of the viewer property.
             * <p/>
             * <p/>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the viewer property.
             * <p/>
             * <p/>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getViewer().add(newItem);
             * </pre>
             * <p/>
             * <p/>
             * <p/>
             * Objects of the following type(s) are allowed in the list
             * {@link Viewer }
             */
            public List<Viewer> getViewer() {
                if (viewer == null) {
                    viewer = new ArrayList<Viewer>();
                }
                return this.viewer;
            }

            // The children may come in any order. Only forceDisplays is marked required, and every
            // other child stays null when absent.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {})
            public static class Default {

                // Kept as raw element text with no default and no parsing.
                protected String autoRefLines;
                protected ViewerTitle viewerTitle;
                @XmlElement(required = true)
                protected ForceDisplays forceDisplays;
                // Unlike the other list properties, this one has a setter and is not created
                // lazily. getMultiDisplayStudy therefore returns null when no multiDisplayStudy
                // element was read, so callers must test for null before iterating.
                protected List<MultiDisplayStudy> multiDisplayStudy;
                protected PartialView partialView;
                protected Sort sort;

                public String getAutoRefLines() {
                    return autoRefLines;
                }

                public void setAutoRefLines(String autoRefLines) {
                    this.autoRefLines = autoRefLines;
                }

                /**
                 * The viewerTitle field
                 */
                public ViewerTitle getViewerTitle() {
                    return viewerTitle;
                }

                /**
                 * Sets the value of the viewerTitle property.
                 */
                public void setViewerTitle(ViewerTitle value) {
                    this.viewerTitle = value;
                }

                /**
                 * The forceDisplays field
                 */
                public ForceDisplays getForceDisplays() {
                    return forceDisplays;
                }

                /**
                 * Sets the value of the forceDisplays property.
                 */
                public void setForceDisplays(ForceDisplays value) {
                    this.forceDisplays = value;
                }

                /**
                 * The multiDisplayStudy field
                 */
                public List<MultiDisplayStudy> getMultiDisplayStudy() {
                    return multiDisplayStudy;
                }

                /**
                 * Sets the value of the multiDisplayStudy property.
                 */
                public void setMultiDisplayStudy(List<MultiDisplayStudy> value) {
                    this.multiDisplayStudy = value;
                }

                /**
                 * The partialView field
                 */
                public PartialView getPartialView() {
                    return partialView;
                }

                /**
                 * Sets the value of the partialView property.
                 */
                public void setPartialView(PartialView value) {
                    this.partialView = value;
                }

                /**
                 * The sort field
                 */
                public Sort getSort() {
                    return sort;
                }

                /**
                 * Sets the value of the sort property.
                 */
                public void setSort(Sort value) {
                    this.sort = value;
                }


                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"forceDisplay"})
                public static class ForceDisplays {

                    // Created on first read, so a forceDisplays element with no children yields an
                    // empty list.
                    protected List<String> forceDisplay;

                    /**
                     * Gets the value of the forceDisplay property.
                     * <p/>
                     * <p/>
                     * This accessor method returns a reference to the live list,
                     * not a snapshot. Therefore any modification you make to the
                     * returned list will be present inside the JAXB object.
                     * This is why there is not a <CODE>set</CODE> method for the forceDisplay property.
                     * <p/>
                     * <p/>
                     * For example, to add a new item, do as follows:
                     * <pre>
                     *    getForceDisplay().add(newItem);
                     * </pre>
                     * <p/>
                     * <p/>
                     * <p/>
                     * Objects of the following type(s) are allowed in the list
                     *
                     * @see String
                     */
                    public List<String> getForceDisplay() {
                        if (forceDisplay == null) {
                            forceDisplay = new ArrayList<String>();
                        }
                        return this.forceDisplay;
                    }
                }


                // checks and displays are both marked required, but each is still null when its
                // element is missing and no schema validation runs.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {})
                public static class MultiDisplayStudy {

                    @XmlElement(required = true)
                    protected Checks checks;
                    @XmlElement(required = true)
                    protected Displays displays;

                    /**
                     * The checks field
                     */
                    public Checks getChecks() {
                        return checks;
                    }

                    /**
                     * Sets the value of the checks property.
                     */
                    public void setChecks(Checks value) {
                        this.checks = value;
                    }

                    /**
                     * The displays field
                     */
                    public Displays getDisplays() {
                        return displays;
                    }

                    /**
                     * Sets the value of the displays property.
                     */
                    public void setDisplays(Displays value) {
                        this.displays = value;
                    }


                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"display"})
                    public static class Displays {

                        // The list is created on first read, so it is empty rather than null when
                        // no display element is present.
                        @XmlElement(required = true)
                        protected List<String> display;

                        /**
                         * Gets the value of the display property.
                         * <p/>
                         * <p/>
                         * This accessor method returns a reference to the live list,
                         * not a snapshot. Therefore any modification you make to the
                         * returned list will be present inside the JAXB object.
                         * This is why there is not a <CODE>set</CODE> method for the display property.
                         * <p/>
                         * <p/>
                         * For example, to add a new item, do as follows:
                         * <pre>
                         *    getDisplay().add(newItem);
                         * </pre>
                         * <p/>
                         * <p/>
                         * <p/>
                         * Objects of the following type(s) are allowed in the list
                         *
                         * @see String
                         */
                        public List<String> getDisplay() {
                            if (display == null) {
                                display = new ArrayList<String>();
                            }
                            return this.display;
                        }
                    }
                }


                /**
                 * <p>Java class for anonymous complex type.
                 * <p/>
                 * <p>The following schema fragment specifies the expected content contained within this class.
                 * <p/>
                 * <pre>
                 * &lt;complexType>
                 *   &lt;complexContent>
                 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
                 *       &lt;attribute name="active" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
                 *       &lt;attribute name="overlappingPercentage" type="{http://www.w3.org/2001/XMLSchema}int" default="1" />
                 *     &lt;/restriction>
                 *   &lt;/complexContent>
                 * &lt;/complexType>
                 * </pre>
                 */
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class PartialView {

                    /**
                     * active and overlappingPercentage are boxed so that an absent attribute stays
                     * null. The getters then apply the schema defaults.
                     */
                    @XmlAttribute(name = "active")
                    protected Boolean active;
                    @XmlAttribute(name = "overlappingPercentage")
                    protected Integer overlappingPercentage;

                    /**
                     * Gets the value of the active property.
                     *
                     * @return possible object is {@link Boolean }
                     */
                    public boolean isActive() {
                        // A missing active attribute counts as false, the schema default.
                        // setActive(null) brings back that default.
                        if (active == null) {
                            return false;
                        } else {
                            return active;
                        }
                    }

                    /**
                     * Sets the value of the active property.
                     *
                     * @param value allowed object is {@link Boolean }
                     */
                    public void setActive(Boolean value) {
                        this.active = value;
                    }

                    /**
                     * Gets the value of the overlappingPercentage property.
                     *
                     * @return possible object is {@link Integer }
                     */
                    public int getOverlappingPercentage() {
                        // A missing attribute yields 1, the schema default. For example, after
                        // setOverlappingPercentage(null), getOverlappingPercentage returns 1,
                        // while setOverlappingPercentage(30) makes it return 30.
                        if (overlappingPercentage == null) {
                            return 1;
                        } else {
                            return overlappingPercentage;
                        }
                    }

                    /**
                     * Sets the value of the overlappingPercentage property.
                     *
                     * @param value allowed object is {@link Integer }
                     */
                    public void setOverlappingPercentage(Integer value) {
                        // The value is stored unchanged. Null makes the getter fall back to 1.
                        this.overlappingPercentage = value;
                    }
                }


                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {})
                public static class Sort {

                    // fields is marked required. sortConversion is optional and stays null when
                    // absent.
                    @XmlElement(required = true)
                    protected Fields fields;
                    protected SortConversion sortConversion;
                    @XmlAttribute(name = "conversionFile")
                    protected String conversionFile;

                    /**
                     * The fields field
                     */
                    public Fields getFields() {
                        return fields;
                    }

                    /**
                     * Sets the value of the fields property.
                     */
                    public void setFields(Fields value) {
                        this.fields = value;
                    }


                    public SortConversion getSortConversion() {
                        return sortConversion;
                    }

                    public void setSortConversion(SortConversion sortConversion) {
                        this.sortConversion = sortConversion;
                    }

                    /**
                     * Gets the value of the conversionFile property.
                     *
                     * @return possible object is {@link String }
                     */
                    public String getConversionFile() {
                        // This never returns null: an absent attribute, or
                        // setConversionFile(null), yields the empty string. Callers should test
                        // isEmpty, not null.
                        if (conversionFile == null) {
                            return "";
                        } else {
                            return conversionFile;
                        }
                    }

                    /**
                     * Sets the value of the conversionFile property.
                     *
                     * @param value allowed object is {@link String }
                     */
                    public void setConversionFile(String value) {
                        this.conversionFile = value;
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"field"})
                    public static class Fields {

                        // Created on first read. Field entries keep their document order, which is
                        // also the order in which they are listed for sorting.
                        protected List<Field> field;

                        /**
                         * Gets the value of the field property.
                         * <p/>
                         * <p/>
                         * This accessor method returns a reference to the live list,
                         * not a snapshot. Therefore any modification you make to the
                         * returned list will be present inside the JAXB object.
                         * This is why there is not a <CODE>set</CODE> method for the field property.
                         * <p/>
                         * <p/>
                         * For example, to add a new item, do as follows:
                         * <pre>
                         *    getField().add(newItem);
                         * </pre>
                         * <p/>
                         * <p/>
                         * <p/>
                         * Objects of the following type(s) are allowed in the list
                         * {@link Field }
                         */
                        public List<Field> getField() {
                            if (field == null) {
                                field = new ArrayList<Field>();
                            }
                            return this.field;
                        }

                        /**
                         * <p>Java class for anonymous complex type.
                         * <p/>
                         * <p>The following schema fragment specifies the expected content contained within this class.
                         * <p/>
                         * <pre>
                         * &lt;complexType>
                         *   &lt;complexContent>
                         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
                         *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
                         *       &lt;attribute name="ascending" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
                         *     &lt;/restriction>
                         *   &lt;/complexContent>
                         * &lt;/complexType>
                         * </pre>
                         */
                        @XmlAccessorType(XmlAccessType.FIELD)
                        @XmlType(name = "")
                        public static class Field {

                            /**
                             * ascending is boxed so that an absent attribute stays null.
                             * isAscending then maps that to the schema default.
                             */
                            @XmlAttribute(name = "ascending")
                            protected Boolean ascending;
                            /**
                             * Null when the name attribute is absent. No default applies.
                             */
                            @XmlAttribute(name = "name")
                            protected String name;

                            /**
                             * Gets the value of the ascending property.
                             *
                             * @return possible object is {@link Boolean }
                             */
                            public boolean isAscending() {
                                // A missing ascending attribute counts as true. setAscending(null)
                                // restores ascending order, not descending.
                                if (ascending == null) {
                                    return true;
                                } else {
                                    return ascending;
                                }
                            }

                            /**
                             * Sets the value of the ascending property.
                             *
                             * @param value allowed object is {@link Boolean }
                             */
                            public void setAscending(Boolean value) {
                                this.ascending = value;
                            }

                            /**
                             * Gets the value of the name property.
                             *
                             * @return possible object is {@link String }
                             */
                            public String getName() {
                                return name;
                            }

                            /**
                             * Sets the value of the name property.
                             *
                             * @param value allowed object is {@link String }
                             */
                            public void setName(String value) {
                                this.name = value;
                            }
                        }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"item"})
                    public static class SortConversion {
                        // The list is created on first read, so with no item elements getItem
                        // returns an empty list despite required.
                        @XmlElement(required = true)
                        protected List<Item> item;

                        /**
                         * Gets the value of the item property.
                         * <p/>
                         * <p/>
                         * This accessor method returns a reference to the live list,
                         * not a snapshot. Therefore any modification you make to the
                         * returned list will be present inside the JAXB object.
                         * This is why there is not a <CODE>set</CODE> method for the item property.
                         * <p/>
                         * <p/>
                         * For example, to add a new item, do as follows:
                         * <pre>
                         *    getItem().add(newItem);
                         * </pre>
                         * <p/>
                         * <p/>
                         * <p/>
                         * Objects of the following type(s) are allowed in the list
                         * {@link Item }
                         */
                        public List<Item> getItem() {
                            if (item == null) {
                                item = new ArrayList<Item>();
                            }
                            return this.item;
                        }

                        @XmlAccessorType(XmlAccessType.FIELD)
                        @XmlType(name = "")
                        public static class Item {
                            /**
                             * source and destination are raw attribute strings and each is null
                             * when absent. No default applies and no pairing is checked here.
                             */
                            @XmlAttribute(name = "source")
                            protected String source;
                            @XmlAttribute(name = "destination")
                            protected String destination;

                            /**
                             * Gets the value of the source property.
                             *
                             * @return possible object is {@link String }
                             */
                            public String getSource() {
                                return source;
                            }

                            /**
                             * Sets the value of the source property.
                             *
                             * @param source allowed object is {@link String }
                             */
                            public void setSource(String source) {
                                this.source = source;
                            }

                            /**
                             * Gets the value of the destination property.
                             *
                             * @return possible object is {@link String }
                             */
                            public String getDestination() {
                                return destination;
                            }

                            /**
                             * Sets the value of the destination property.
                             *
                             * @param destination allowed object is {@link String }
                             */
                            public void setDestination(String destination) {
                                this.destination = destination;
                            }
                        }
                    }
                }

                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"field"})
                public static class ViewerTitle {

                    // Created on first read. The entries keep their document order.
                    protected List<String> field;

                    /**
                     * Gets the value of the field property.
                     * <p/>
                     * <p/>
                     * This accessor method returns a reference to the live list,
                     * not a snapshot. Therefore any modification you make to the
                     * returned list will be present inside the JAXB object.
                     * This is why there is not a <CODE>set</CODE> method for the field property.
                     * <p/>
                     * <p/>
                     * For example, to add a new item, do as follows:
                     * <pre>
                     *    getField().add(newItem);
                     * </pre>
                     * <p/>
                     * <p/>
                     * <p/>
                     * Objects of the following type(s) are allowed in the list
                     *
                     * @see String
                     */
                    public List<String> getField() {
                        if (field == null) {
                            field = new ArrayList<String>();
                        }
                        return this.field;
                    }
                }
            }

            // The children may come in any order. checks and action are marked required. The
            // screen, row and column attributes are Integers that stay null when absent, and no
            // default is applied.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {})
            public static class Viewer {

                @XmlElement(required = true)
                protected Checks checks;
                @XmlElement(required = true)
                protected String action;
                // Unboxing screen, row or column without a null test throws NullPointerException
                // when the attribute is missing.
                @XmlAttribute(name = "screen")
                protected Integer screen;

                @XmlAttribute(name = "row")
                protected Integer row;

                @XmlAttribute(name = "column")
                protected Integer column;

                public Checks getChecks() {
                    return checks;
                }

                public void setChecks(Checks checks) {
                    this.checks = checks;
                }

                public String getAction() {
                    return action;
                }

                public void setAction(String action) {
                    this.action = action;
                }

                public Integer getScreen() {
                    return screen;
                }

                public void setScreen(Integer screen) {
                    this.screen = screen;
                }

                public Integer getRow() {
                    return row;
                }

                public void setRow(Integer row) {
                    this.row = row;
                }

                public Integer getColumn() {
                    return column;
                }

                public void setColumn(Integer column) {
                    this.column = column;
                }
            }
        }
    }

    // The children may come in any order. action is marked required, while subAction and executes
    // stay null when their elements are missing.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class Actions {

        @XmlElement(required = true)
        protected String action;
        protected SubAction subAction;
        protected Executes executes;

        /**
         * The action field
         */
        public String getAction() {
            return action;
        }

        /**
         * Sets the value of the action property.
         */
        public void setAction(String value) {
            this.action = value;
        }

        /**
         * Gets the value of the subAction property.
         *
         * @return possible object is {@link SubAction }
         */
        public SubAction getSubAction() {
            return subAction;
        }

        /**
         * Sets the value of the subAction property.
         *
         * @param value allowed object is {@link SubAction }
         */
        public void setSubAction(SubAction value) {
            this.subAction = value;
        }

        /**
         * Gets the value of the executes property.
         *
         * @return possible object is {@link Executes }
         */
        public Executes getExecutes() {
            return executes;
        }

        /**
         * Sets the value of the executes property.
         *
         * @param value allowed object is {@link Executes }
         */
        public void setExecutes(Executes value) {
            this.executes = value;
        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"execute"})
        public static class Executes {

            // Created on first read, so an executes element with no children yields an empty list.
            // Entries keep their document order.
            protected List<String> execute;

            /**
             * Gets the value of the execute property.
             * <p/>
             * <p/>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the execute property.
             * <p/>
             * <p/>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getExecute().add(newItem);
             * </pre>
             * <p/>
             * <p/>
             * <p/>
             * Objects of the following type(s) are allowed in the list
             *
             * @see String
             */
            public List<String> getExecute() {
                if (execute == null) {
                    execute = new ArrayList<String>();
                }
                return this.execute;
            }
        }


        // action and checks are both marked required. Each is still null when its element is
        // missing and no schema validation runs.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {})
        public static class SubAction {

            @XmlElement(required = true)
            protected String action;
            @XmlElement(required = true)
            protected Checks checks;

            /**
             * The action field
             */
            public String getAction() {
                return action;
            }

            /**
             * Sets the value of the action property.
             */
            public void setAction(String value) {
                this.action = value;
            }

            /**
             * The checks field
             */
            public Checks getChecks() {
                return checks;
            }

            /**
             * Sets the value of the checks property.
             */
            public void setChecks(Checks value) {
                this.checks = value;
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"tag"})
    public static class FilterTags {

        // Created on first read, so the list is empty rather than null when no tag element is
        // present, even though it is marked required.
        @XmlElement(required = true)
        protected List<Tag> tag;
        // Marked required, but this stays null if the type attribute is missing and no schema
        // validation runs.
        @XmlAttribute(name = "type", required = true)
        protected String type;


        /**
         * Gets the value of the tag property.
         * <p/>
         * <p/>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the tag property.
         * <p/>
         * <p/>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getTag().add(newItem);
         * </pre>
         * <p/>
         * <p/>
         * <p/>
         * Objects of the following type(s) are allowed in the list
         * {@link Tag }
         */
        public List<Tag> getTag() {
            if (tag == null) {
                tag = new ArrayList<Tag>();
            }
            return this.tag;
        }


        /**
         * Gets the value of the type property.
         *
         * @return possible object is {@link String }
         */
        public String getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         *
         * @param value allowed object is {@link String }
         */
        public void setType(String value) {
            this.type = value;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"value"})
        public static class Tag {

            // The element's text content becomes value. It is not trimmed or checked here.
            @XmlValue
            protected String value;
            // Marked required, but this stays null when the attribute is missing and no schema
            // validation runs.
            @XmlAttribute(name = "type", required = true)
            protected String type;

            /**
             * Gets the value of the value property.
             *
             * @return possible object is {@link String }
             */
            public String getValue() {
                return value;
            }

            /**
             * Sets the value of the value property.
             *
             * @param value allowed object is {@link String }
             */
            public void setValue(String value) {
                this.value = value;
            }

            /**
             * Gets the value of the type property.
             *
             * @return possible object is {@link String }
             */
            public String getType() {
                return type;
            }

            /**
             * Sets the value of the type property.
             *
             * @param value allowed object is {@link String }
             */
            public void setType(String value) {
                this.type = value;
            }
        }
    }



}
