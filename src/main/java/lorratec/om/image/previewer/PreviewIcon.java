package lorratec.om.image.previewer;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.EventListener;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.IIconProvider;
import lorratec.db.LinkedElementId;
import lorratec.db.LinkedElementList;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.image.dicomStudy;
import lorratec.util.DateUtilities;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.HtmlUtilities;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesObjects;

public class PreviewIcon extends JPanel {
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getInstance()
            .getDefaultLogger();

    /** Available document status */
    private static int STATUS_NOT_OPENED = 1000;
    private static int STATUS_OPENING = 1001;
    private static int STATUS_OPENED = 1002;

    private static ImageIcon documentOpenedIcon;
    private static ImageIcon documentOpeningIcon;
    private static ImageIcon multiPhaseIcon;
    private static ImageIcon tomoIcon;
    private static ImageIcon measureIcon;
    private static Color COLOR_ON = new Color(0, 0, 128);
    private static Color COLOR_OFF = Color.lightGray;
    private static Color COLOR_WAITING = new Color(128, 128, 255);
    private boolean multiplePatients;
    private boolean multipleStudies;
    private boolean pictureOn = true;
    private boolean textOn = true;
    private boolean selected;
    private boolean horizontal;
    private int textHeightInPixels;
    private Color backgroundColor = COLOR_OFF;
    private int documentStatus = STATUS_NOT_OPENED;
    private ImageIcon2 currentPreviewIcon;
    private Image originalIcon;
    private int pictureSize = 128;
    private PreviewFrame myPreviewFrame;
    private MyMouseListener myMouseListener = new MyMouseListener();
    private int fontHeight = -1;
    private int maxLengthOfTexts;
    private int expectedHeight;

    /** Patient or study pattern */
    private PatientStudyPattern patientStudyPattern;

    /** study descriptor */
    private String studyDescriptor;

    /** main reference */
    private DocMM myDocMM;

    /** computed text */
    private String textToDisplay;

    /** logical component position where is drawn the tooltip of this component */
    private Point toolTipLocation = new Point(0, 0);

    /** Action listener resetting the status when the document is still not displayed after the waiting delay. */
    private PreviewIconViewerOpeningActionListener previewIconOpeningActionListener;

    /**
     * Constructor
     * 
     * @param d
     *            the document
     * @param pic
     *            picture on
     * @param tex
     *            text on
     * @param ps
     *            picture size
     */
    public PreviewIcon(DocMM d, boolean pic, boolean tex, int ps, PreviewFrame pf, boolean multiplePatients,
            boolean multipleStudies, boolean horizontal) {
        super();

        this.horizontal = horizontal;

        myDocMM = d;
        myPreviewFrame = pf;
        // The status and badge icons are static and loaded by the first instance, then shared by
        // all previews.
        if (PreviewIcon.documentOpenedIcon == null) {
            PreviewIcon.documentOpenedIcon = ImageIconManager.getInstance().retrieveDefaultIcon("document-opened_16.png");
        }
        if (PreviewIcon.documentOpeningIcon == null) {
            PreviewIcon.documentOpeningIcon = ImageIconManager.getInstance().retrieveDefaultIcon("document-openning_16.png");
        }
        if (PreviewIcon.multiPhaseIcon == null) {
            PreviewIcon.multiPhaseIcon = ImageIconManager.getInstance().retrieveDefaultIcon("4D_16.png");
        }
        if (PreviewIcon.tomoIcon == null) {
            PreviewIcon.tomoIcon = ImageIconManager.getInstance().retrieveDefaultIcon("tomo_16.png");
        }
        if (PreviewIcon.measureIcon == null) {
            PreviewIcon.measureIcon = ImageIconManager.getInstance().retrieveDefaultIcon("measure-mgt_16.png");
        }

        setPictureOn(pic);
        setTextOn(tex);
        pictureSize = ps;
        this.multiplePatients = multiplePatients;
        this.multipleStudies = multipleStudies;

        basicElHeader bel = myDocMM.getFirstElement();
        if (bel instanceof ElMM) {
            studyDescriptor = PreviewFrame.getStudyDescriptorFromElMM((ElMM) bel);
        }

        // The preview image is built only when pictures are on, so originalIcon stays null
        // otherwise and paintComponent draws the text fallback.
        if (pictureOn) {
            createIcon();
        }

        createText();
        build();
        checkCurrentlyDisplayed();
        previewIconOpeningActionListener = new PreviewIconViewerOpeningActionListener();
    }

    /**
     * Compute the text according this variable.
     * 
     * @param bel
     *            the basic element
     * @param cfg
     *            configuration variable
     * @return the text computed
     */
    private static String computeText(basicElHeader bel, String cfg) {
        // A configuration starting with "{$" is treated as one template. Otherwise it is a comma
        // list of property names, each wrapped as "{$name$}".
        if (cfg.startsWith("{$")) {
            return computeTokenText(bel, cfg);
        } else {

            StringTokenizer st = new StringTokenizer(cfg, ",");
            String tt = "";

            while (st.hasMoreElements()) {
                String value = computeTokenText(bel, st.nextToken());
                // Empty or blank token values are dropped. A "|" is added only when another token
                // follows, so an empty last token can leave a trailing "|". Example: "a,b" where b
                // is blank gives "A|".
                if (value.trim().compareTo("") != 0) {
                    tt = tt + value;
                    if (st.hasMoreElements()) {
                        tt = tt + "|";
                    }
                }
            }

            return tt;
        }
    }

    /**
     * Compute the text for a token
     * 
     * @param header
     *            the basic element
     * @param propertyValue
     *            the property value
     * @return the computed string
     */
    private static String computeTokenText(basicElHeader header, String propertyValue) {
        try {
            PropertiesObjects context = new PropertiesObjects("study", header);
            FileTemplate template = new FileTemplate(context);
            if (!propertyValue.contains("{$")) {
                propertyValue = "{$" + propertyValue + "$}";
            }
            return template.generateFromString(propertyValue);
        } catch (FileTemplateException e) {
            PreviewIcon.LOGGER.error("Problem while computing token text", e);
        }
        return "";
    }

    /**
     * Return the study descriptor.
     * 
     * @return the study descriptor.
     */
    public String getStudyDescriptor() {
        return studyDescriptor;
    }

    /**
     * Build the aspect
     */
    void build() {
        setLayout(new BorderLayout());
        setAlignmentX(0.5f);
        setAlignmentY(0.5f);
        if (pictureOn) {
            addMouseListener(myMouseListener);
        }

        JLabel l = new JLabel("default");
        FontMetrics fm = l.getFontMetrics(l.getFont());
        fontHeight = fm.getHeight();
        setUnselected();
        setOff();

        /* Manage tool tip. */
        basicElHeader bel = myDocMM.getFirstElement();
        if (bel instanceof El2D) {
            String tooltipText = buildToolTipForElement((El2D) bel);

            // Tooltips are shown unless the "previewer.display.tooltip" property is set to
            // something other than "yes"; surrounding blanks and case are ignored.
            String displayTooltip = thisLorratecApplication.getProperties("previewer.display.tooltip", "yes");
            if ("yes".equalsIgnoreCase(StringUtils.trimToEmpty(displayTooltip))) {
                setToolTipText("<html><head><style>body {background-color: white; color: black}</style></head><body><div style='padding-top:5px;padding-right:5px;padding-bottom:5px;padding-left:5px'>"
                        + tooltipText + "</div></body></html>");
            }
        }

        // This is a 10 px margin, plus the picture size when the picture is on, plus 20 px when
        // text is on. For example, 128 with both on gives 158.
        expectedHeight = 10;
        if (pictureOn) {
            expectedHeight += pictureSize;
        }
        if (textOn) {
            expectedHeight += 20;
        }
        setMaximumSize(new Dimension(pictureSize, 1000));
    }

    private String buildToolTipForElement(El2D el2d) {
        String t = "";

        if (multiplePatients) {
            Patient patient = el2d.getPatient();
            if (patient != null) {
                t = t + StringUtils.replace(patient.getName(), "^", " ") + "<br>\n";
            }
        }

        Color highlightColor = Color.WHITE;
        Color backgroundColor = UIManager.getColor("ToggleButton.select");

        t = t + "<span style='background-color:" + HtmlUtilities.toHtmlColor(backgroundColor) + ";color:"
                + HtmlUtilities.toHtmlColor(highlightColor) + "'><b>&nbsp;&nbsp;" + el2d.getModality() + "&nbsp;&nbsp;</b></span><br>\n";
        t = t + DateUtilities.formatDate(el2d.getAcquisitionDate()) + "<br>\n";
        t = t + el2d.getExamType() + " ";
        t = t + el2d.getDescription() + ": " + el2d.getNbSlices() + " " + Language.translate("images");

        /* Add linked series if available. */
        LinkedElementList linkedElements = el2d.getLinkedElements();
        if (linkedElements != null && linkedElements.hasLinks()) {
            StringBuilder sb = new StringBuilder();
            sb.append("<br>\n<hr><b>");
            sb.append(Language.translate("Linked series"));
            sb.append(":</b>");
            // Each linked series is looked up in the application cache. An id the cache cannot
            // resolve is listed as a series without information.
            for (LinkedElementId elId : linkedElements.getUninitialisedElements()) {

                DocMM docMM = thisLorratecApplication.getReferenceFrame() instanceof BorneGUI
                        ? ((BorneGUI) thisLorratecApplication.getReferenceFrame()).getCache()
                                .getDocFromId(elId.getDocId())
                        : null;
                sb.append("<BR>\n&nbsp;- ");

                ElMM elMM = null;
                if (docMM != null) {
                    if (docMM.getFirstElement() instanceof ElMM) {
                        elMM = (ElMM) docMM.getFirstElement();
                    }
                    sb.append("<b>");
                    sb.append(docMM.getModalityOfFirstElement());
                    sb.append("</b> - ");
                    if (elMM != null) {
                        sb.append(elMM.getSeriesDescription());
                    }

                    /* Only add the docId and acquisition date in development mode. */
                    if (thisLorratecApplication.isDevModeEnabled()) {
                        sb.append(" (");
                        sb.append(elId.getDocId());
                        if (elMM != null) {
                            sb.append(" - ");
                            sb.append(DateUtilities.formatDateAndHours(elMM.getAcquisitionDate(), true));
                        }
                        sb.append(")");
                    }
                } else {
                    sb.append(Language.translate("Series without information"));
                }
            }
            t = t + sb.toString();
        }

        return t;
    }

    /**
     * Toggle the picture on, off.
     * 
     * @param b
     *            true -> on
     */
    void setPictureOn(boolean b) {
        pictureOn = b;
    }

    /**
     * Toggle the text on, off.
     * 
     * @param b
     *            true -> on
     */
    public void setTextOn(boolean b) {
        textOn = b;
        repaint();
    }

    /**
     * Returns the patient or study pattern.
     * 
     * @return the patientStudyPattern
     */
    public PatientStudyPattern getPatientOrStudyPattern() {
        return patientStudyPattern;
    }

    /**
     * Sets the patient or study pattern to display.
     * 
     * @param patientStudyPatternToApply
     *            the patientStudyPattern to set
     */
    public void setPatientOrStudyPattern(PatientStudyPattern patientStudyPatternToApply) {
        this.patientStudyPattern = patientStudyPatternToApply;
    }

    /**
     * Create the image button according to the given array of bytes.
     * 
     * @param value
     *            the array of bytes (stream in memory)
     */
    private void createPreviewButton(byte[] value) {
        if (value != null) {
            try {
                // Only java.lang.String may be resolved from the stream; any other class, or a
                // proxy class, makes reading fail with InvalidClassException before an object of
                // that class is created. The stream holds a String MIME type followed by the raw
                // image bytes.
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(value)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in icon stream");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
                        throw new InvalidClassException("Unexpected proxy class in icon stream");
                    }
                };
                String mime = (String) ois.readObject();

                // Only "image/jpg" is turned into a preview; any other MIME type closes the stream
                // and leaves originalIcon and currentPreviewIcon null. Any failure, including a
                // rejected class, is logged and leaves them null as well.
                if (mime.compareTo("image/jpg") == 0) {

                    // ImageIO reads the image bytes that follow the MIME object from the same
                    // stream, so the MIME string must be read first.
                    originalIcon = ImageIO.read(ois);
                    currentPreviewIcon = new ImageIcon2(originalIcon);
                    resizeIcon(pictureSize);

                    ois.close();
                } else {
                    // We do not manage this format
                    ois.close();
                }
            } catch (Throwable e) {
                PreviewIcon.LOGGER.error("Problem while creating preview button", e);
            }
        }
    }

    /**
     * Resize the icon so it keeps it's proportions
     * 
     * @param targetWidth
     */
    void resizeIcon(int targetWidth) {
        // Skips rescaling when the size is unchanged and an image is already set.
        // currentPreviewIcon must be non-null here, so this is only reached after a JPEG preview
        // was built.
        if ((targetWidth == pictureSize) && (currentPreviewIcon.getImage() != null)) {
            return;
        }

        pictureSize = targetWidth;

        /* Compute new proportions. */
        int iconSize = Math.max(originalIcon.getWidth(null), originalIcon.getHeight(null));
        // When the longer side already equals the target, the icon keeps its current image and is
        // not rescaled.
        if (targetWidth != iconSize) {
            // The scale factor is the larger of the two side ratios, so the longer side becomes
            // targetWidth. Example: 512x256 with target 128 gives rx=4, ry=2, ratio 4, so the
            // result is 128x64.
            float rx = originalIcon.getWidth(null) / (float) targetWidth;
            float ry = originalIcon.getHeight(null) / (float) targetWidth;

            float ratio = Math.max(rx, ry);
            int w = (int) (originalIcon.getWidth(null) / ratio);
            int h = (int) (originalIcon.getHeight(null) / ratio);

            currentPreviewIcon.setImage(originalIcon.getScaledInstance(w, h, Image.SCALE_SMOOTH));

        }
    }

    /**
     * Create the icon derived from the image buffer.
     */
    public void createIcon() {
        basicElHeader bel = myDocMM.getFirstElement();
        if (bel instanceof IIconProvider) {
            byte[] iconArray = ((IIconProvider) bel).getIcon();
            /* Check if the icon array is null and if so try to retrieve it from the current bornegui if possible. */
            if (iconArray == null && thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
                BorneGUI browser = (BorneGUI) thisLorratecApplication.getReferenceFrame();
                List<DocMM> correspondingDocs = browser.getDocsFromDocIds(VectorUtilities.newVector(myDocMM.getId()));
                if (correspondingDocs != null && !correspondingDocs.isEmpty()) {
                    basicElHeader correspondingBel = correspondingDocs.get(0).getFirstElement();
                    if (correspondingBel instanceof IIconProvider) {
                        ((IIconProvider) bel).setIcon(((IIconProvider) correspondingBel).getIcon());
                        iconArray = ((IIconProvider) correspondingBel).getIcon();
                        if (PreviewIcon.LOGGER.isDebugEnabled()) {
                            if (iconArray == null) {
                                PreviewIcon.LOGGER
                                        .debug("Collecting preview button's Icon from browser: failed");
                            } else {
                                PreviewIcon.LOGGER
                                        .debug("Collecting preview button's Icon from browser: succes");
                            }
                        }
                    }
                }
            }

            createPreviewButton(iconArray);
        }
    }

    /**
     * Create the text to display in front of the icon.
     */
    void createText() {
        String cfg = thisLorratecApplication.getProperties("previewInformation");
        // Without a "previewInformation" property, the description and exam type are shown.
        if (cfg == null) {
            cfg = "study.description,study.examtype";
        }

        basicElHeader bel = myDocMM.getFirstElement();
        String tt = PreviewIcon.computeText(bel, cfg);

        textToDisplay = tt;

        Font font = UIManager.getFont("Lorratec.previewer.font");
        if (font == null) {
            font = new Font("Times", Font.PLAIN, 9);
        }
        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
        // The text width is measured with the previewer font, or Times 9 when none is set.
        // maxLengthOfTexts only ever grows.
        int wi = fm.charsWidth(tt.toCharArray(), 0, tt.length());
        maxLengthOfTexts = Math.max(maxLengthOfTexts, wi);
        textHeightInPixels = fm.getHeight();

    }

    /**
     * Returns the document for this preview icon
     * 
     * @return the reference on the document
     */
    public DocMM getDocMM() {
        return myDocMM;
    }

    /**
     * Set the icon according "waiting" mode.
     */
    public void setWaiting() {
        documentStatus = STATUS_OPENING;
        backgroundColor = COLOR_WAITING;

        // Setup timer to reset the status if the document is still not displayed.
        Timer timer = new Timer(0, previewIconOpeningActionListener); // Delay is set later...
        timer.setInitialDelay(15000); // 15 secs.
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Set the icon according "on" mode.
     */
    public void setOn() {
        documentStatus = STATUS_OPENED;
        backgroundColor = COLOR_ON;
        repaint();
    }

    /**
     * Set the icon according "off" mode.
     */
    public void setOff() {
        documentStatus = STATUS_NOT_OPENED;
        backgroundColor = COLOR_OFF;
        repaint();
    }

    /**
     * In case of reload... check for icon that corresponds to opened document
     */
    void checkCurrentlyDisplayed() {
        // Marks the icon as opened when any viewer's current element belongs to this document,
        // which matters when the previewer is rebuilt while documents are already open.
        List<Viewer> viewers = ViewerManager.getViewerList();
        for (Viewer viewer : viewers) {
            if ((viewer.getCurrentEm() != null) && myDocMM.getId().equals(viewer.getCurrentEm().getDmRef().getId())) {
                setOn();
                return;
            }
        }
        setOff();
    }

    /**
     * toggle the state
     */
    private void toggleSelectionState() {
        if (selected) {
            setUnselected();
        } else {
            setSelected();
        }
    }

    /**
     * set the state to selected.
     */
    void setSelected() {
        selected = true;
        repaint();
    }

    /**
     * set the state to unselected.
     */
    void setUnselected() {
        selected = false;
        repaint();
    }

    /**
     * return true if selected.
     * 
     * @return true when selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Return the expected height of the icon. This takes into account whether text is on or not, etc..
     * 
     * @return int >0
     */
    public int getExpectedHeight() {
        return expectedHeight;
    }

    /**
     * Adds the listener to this panel and to its children, except the editable text fields.
     * 
     * @param listener
     *            to add
     */
    void addAndPropagateMouseAndMotionListener(EventListener listener) {
        addMouseListener((MouseListener) listener);
        addMouseMotionListener((MouseMotionListener) listener);
        Component[] components = getComponents();
        for (Component component : components) {
            // JTextField children are left without these listeners so their own mouse editing
            // keeps working.
            if (!(component instanceof JTextField)) { // not the editable field...
                component.addMouseListener((MouseListener) listener);
                component.addMouseMotionListener((MouseMotionListener) listener);
            }
        }
    }

    /**
     * Gets the descriptive ("user-friendly") representation of this object.
     * 
     * @return the descriptive ("user-friendly") representation of this object (cannot be <code>null</code>)
     */
    public String toString() {
        return getToolTipText() + " " + getDocMM().getId();
    }

    /**
     * <p>
     * Paint this component. Override its default definition to provide the particular appearance.
     * </p>
     * 
     * @param g
     *            the graphics handle
     * @overrides: javax.swing.JPanel.paintComponent(java.awt.Graphics)
     */
    protected void paintComponent(Graphics g) {

        Dimension size = getSize();
        int imageHeight = originalIcon == null ? 0 : originalIcon.getHeight(null);
        int imageWidth = originalIcon == null ? 0 : originalIcon.getWidth(null);
        int x = 0;
        int y = 0;

        int availableImageHeight;
        int width;
        int imgX, imgY, imgW, imgH;

        // In horizontal layout the image is fitted to the height left after the 20 px text band.
        // If the result is wider than the component, it is shrunk to the full width and centred
        // vertically. Example: a 200x100 image in an 80x60 panel with text gets
        // availableImageHeight 40 and width 80, which fits.
        if (horizontal) {
            availableImageHeight = size.height - (textOn ? 20 : 0);
            width = imageHeight == 0 ? size.width : imageWidth * availableImageHeight / imageHeight;
            if (width > size.width) {
                int newImageH = (int) (availableImageHeight * ((float) size.width / (float) width));
                y += (availableImageHeight - newImageH) / 2;

                availableImageHeight = newImageH;
                width = size.width;
            }
            imgX = x + 2 + Math.abs(size.width - width - 4) / 2;
            imgY = y + 2;
            imgW = width - 4;
            imgH = availableImageHeight - 4;
        } else {
            width = size.width;
            // In vertical layout the image takes the full width. If the height that follows is
            // taller than the component, the height is limited to what is left over the text band
            // and the width is reduced to match. The 2 px inset on each side is then removed.
            availableImageHeight = imageWidth == 0 ? size.height - (textOn ? 20 : 0) : imageHeight * size.width / imageWidth;
            if (availableImageHeight > size.height) {
                availableImageHeight = size.height - (textOn ? 20 : 0);
                width = imageWidth * availableImageHeight / imageHeight;
            }
            imgX = x + 2;
            imgY = y + 2 + Math.abs(size.height - availableImageHeight - 4) / 2;
            imgW = width - 4;
            imgH = availableImageHeight - 4;
        }

        /* Fill background. */
        g.setColor(getBackground());
        g.fillRect(0, 0, size.width, size.height);

        /* Draw border and image. */
        g.setColor(Color.black);
        // The black rectangle is drawn one pixel larger than the image on each side, so it shows
        // as a border. It is drawn even without an image, which gives a black placeholder.
        g.fillRect(imgX - 1, imgY - 1, imgW + 2, imgH + 2);
        if (originalIcon != null) {
            g.drawImage(originalIcon, imgX, imgY, imgW, imgH, null);
        }

        /* Populate infos. */
        if (textOn || originalIcon == null) {
            Font font = UIManager.getFont("Lorratec.previewer.font");
            if (font == null) {
                font = g.getFont();
            }
            if (!thisLorratecApplication.getBooleanProperty("prototype", false)) {
                g.setColor(getBackground());
            } else {
                g.setColor(UIManager.getColor("Lorratec.previewer.triangle"));
            }
            // Text starts below the image bottom, kept inside the component
            int offsetY = imgY + availableImageHeight;
            // Keeps the text baseline area inside the component when the image reaches near the
            // bottom.
            if ((offsetY + fontHeight + 10) > size.height) {
                offsetY = size.height - fontHeight;
            }

            // plain background
            if (thisLorratecApplication.getBooleanProperty("prototype", false)) {
                int h = g.getFontMetrics(font).getHeight();
                g.fillRect(4, (int) size.getHeight() - h, size.width - 8, h);
            }

            g.setColor(getForeground());

            g.getFontMetrics().stringWidth(textToDisplay);
            if (!thisLorratecApplication.getBooleanProperty("prototype", false)) {
                g.drawString(textToDisplay, 4, offsetY + 12);
            } else {
                g.setFont(font);
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                // Draw text clipped to the area below the image
                Rectangle2D clip = new Rectangle2D.Float();
                clip.setRect(0, offsetY, size.width - 8, size.height - offsetY);
                ((Graphics2D) g).clip(clip);

                g.drawString(textToDisplay, 8, (int) size.getHeight() - g.getFontMetrics(font).getDescent());

                ((Graphics2D) g).setClip(null);
            }

            // The tooltip is placed at the top of the text band, as returned by
            // getToolTipLocation.
            toolTipLocation = new Point(4, offsetY);
        }

        // Draw the document status triangle (if need be)
        int xPos = x + Math.abs(size.width - width - 4) / 2;
        int yPos = 0;
        int cornerSize = 35;

        if (documentStatus == STATUS_OPENED) {
            g.setColor(UIManager.getColor("Lorratec.previewer.triangle"));
            g.fillPolygon(new int[] { xPos, xPos + cornerSize, (xPos) }, new int[] { yPos, yPos, yPos + cornerSize }, 3);

            g.drawImage(PreviewIcon.documentOpenedIcon.getImage(), x + 4 + Math.abs(size.width - width - 4) / 2, 4, null);

        } else if (documentStatus == STATUS_OPENING) {
            g.setColor(UIManager.getColor("Lorratec.previewer.triangle"));
            g.fillPolygon(new int[] { xPos, xPos + cornerSize, xPos }, new int[] { yPos, yPos, yPos + cornerSize }, 3);
            g.drawImage(PreviewIcon.documentOpeningIcon.getImage(), x + 4 + Math.abs(size.width - width - 4) / 2, y + 4, null);
        }

        if (myDocMM.getFirstElement().isMultiPhaseDocument()) {
            g.drawImage(PreviewIcon.multiPhaseIcon.getImage(), x + 4 + Math.abs(width) - Math.abs(PreviewIcon.multiPhaseIcon.getIconWidth() + 4), y + 4, null);
        }

        boolean isTomo = false;
        if ((myDocMM.getFirstElement() instanceof dicomStudy)) {
            dicomStudy dicomStudy = (dicomStudy) myDocMM.getFirstElement();
            if (Capabilities.isMammo() && (dicomStudy.getMammoClassification() == MammoModality.TOMO)) {
                g.drawImage(PreviewIcon.tomoIcon.getImage(), x + 4 + Math.abs(width) - Math.abs(PreviewIcon.tomoIcon.getIconWidth() + 4), y + 4, null);
                isTomo = true;
            }
        }

        if (myDocMM.getFirstElement().hasMeasureOnDocument()) {
            Integer offset = 0;
            // The measure icon moves down one icon height plus 4 px when the multiphase or tomo
            // icon already uses the top-right spot.
            if (myDocMM.getFirstElement().isMultiPhaseDocument() || isTomo) {
                offset = Math.abs(PreviewIcon.measureIcon.getIconHeight()) + 4;
            }
            g.drawImage(PreviewIcon.measureIcon.getImage(), x + 4 + Math.abs(width)
                    - Math.abs(PreviewIcon.measureIcon.getIconWidth() + 4), y + 4 + offset, null);
        }

        // => drawing the pattern (if need be)
        if (patientStudyPattern != null) {
            // The pattern badge is about one fifth of the component width, placed near the
            // bottom-right of the image. Its stroke is at least 1 px.
            PreviewPatternIcon.drawPatternIcon(patientStudyPattern, g, (int) (1.5 * imgX) + imgW - size.width / 5 - 2, imgY + imgH - size.width / 5 - 2, size.width / 5 + 4, size.width / 5 + 4, getBackground(), false, Math.max(1, size.width / 5 / 8));
        }

        // The selection is drawn as a double red frame with a white inner line, on top of
        // everything else.
        if (selected) {
            g.setColor(Color.red);
            g.drawRect(1, 1, size.width - 2, size.height - 2);
            g.drawRect(2, 2, size.width - 4, size.height - 4);
            g.setColor(Color.white);
            g.drawRect(3, 3, size.width - 6, size.height - 6);
        }
    }

    /**
     * Icon that resizes and centers itself in its component and marks the selected and opened states.
     */
    public class ImageIcon2 extends ImageIcon {

        public ImageIcon2(Image image) {
            super(image);
        }

        /**
         * Paint the icon.
         * 
         * @param c
         *            component
         * @param g
         *            graphics
         * @param x
         *            x
         * @param y
         *            y
         */
        public synchronized void paintIcon(Component c, Graphics g, int x, int y) {

            /* Center the icon in the panel. */
            Rectangle clipBounds = c.getBounds();
            // Before painting, the icon is rescaled to the component height minus 5 px and minus
            // the text height when text is shown. It is then centred in the component bounds.
            resizeIcon(c.getBounds().height - 5 - (textOn ? textHeightInPixels : 0));
            super.paintIcon(c, g, (clipBounds.width - (currentPreviewIcon.getIconWidth())) / 2, (clipBounds.height - (currentPreviewIcon.getIconHeight())) / 2);

            /* Manage selection. */
            if (selected) {
                int fontsize = getWidth() / 8;
                g.setColor(Color.red);
                g.setFont(new Font("Times", Font.ITALIC, fontsize));
                g.drawString("V", x, y + fontsize);
            }

            /* Draw the current "ON" status*/
            if (backgroundColor == PreviewIcon.COLOR_ON) {
                int fontsize = getWidth() / 8;
                g.setColor(Color.blue);
                g.setFont(new Font("Times", Font.ITALIC, fontsize));
                g.drawString("O", x + getIconWidth() - fontsize, y + fontsize);
            }

        }
    }

    /**
     * Mouse listener for mouse callbacks. Make this an inner class to conceal Awt listeners contract.
     */
    private class MyMouseListener implements MouseListener {

        /**
         * Executed when a mouse button is pressed.
         * 
         * @param e
         *            the mouse event
         */
        public void mousePressed(MouseEvent e) {
        }

        /**
         * Executed when the mouse exits the component.
         * 
         * @param e
         *            the mouse event
         */
        public void mouseExited(MouseEvent e) {
        }

        /**
         * Executed when a mouse button is clicked.
         * 
         * @param e
         *            the mouse event
         */
        public void mouseClicked(MouseEvent e) {
            // A single left click with Ctrl brings the document's viewer to the front, and without
            // Ctrl it toggles the selection. A double click clears every selection and hands this
            // icon to the drawable area.
            if ((e.getClickCount() == 1) && ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)) {
                if (e.isControlDown()) {
                    myPreviewFrame.doViewerToFront(PreviewIcon.this);
                } else {
                    toggleSelectionState();
                }
            } else {
                if (e.getClickCount() == 2) {
                    myPreviewFrame.doUnselectAll();
                    myPreviewFrame.getDrawableArea().handleClickedPreviewIcon(PreviewIcon.this);
                }
            }
        }

        /**
         * Executed when a mouse is released
         * 
         * @param e
         *            mouse event
         */
        public void mouseReleased(MouseEvent e) {
        }

        /**
         * Executed when a mouse is entered
         * 
         * @param e
         *            mouse event
         */
        public void mouseEntered(MouseEvent e) {
        }
    }

    /**
     * Action listener resetting the icon to the "off" state when no viewer displays the document.
     */
    private class PreviewIconViewerOpeningActionListener implements ActionListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only timer events are handled. The icon is reset to off only when no viewer is
            // showing the document.
            if (e.getSource() instanceof Timer) {
                if (getDocMM() == null) {
                    return;
                }
                List<Viewer> viewers = ViewerManager.getViewerListForDoc(getDocMM().getId());
                if (viewers == null || viewers.isEmpty()) {
                    setOff();
                }

            }

        }

    }

    /**
     * Replaces the document and recreates its icon.
     */
    void updateIcon(DocMM doc) {
        // A null document is ignored, and the current one and its icon are kept.
        if (doc == null) {
            return;
        }
        myDocMM = doc;
        originalIcon = null;
        currentPreviewIcon = null;
        createIcon();
        repaint();
    }

    /**
     * Set the new document to managed
     * 
     * @param docMM
     */
    public void setDocument(DocMM docMM) {
        myDocMM = docMM;
    }

    /**
     * Look for where to draw the tooltip of this component... according to the logical position of the rendering...
     * 
     * @param event
     *            the mouse event...
     * @return the point to use as location
     */
    public Point getToolTipLocation(MouseEvent event) {
        return toolTipLocation;
    }

}
