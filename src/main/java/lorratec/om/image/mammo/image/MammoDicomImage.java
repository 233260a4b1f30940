/*
 * A mammography image that, in a mammo context, sets a pixel padding threshold before the base
 * CLUT setup runs. initPixelPadding first tries the standard padding tags, where the range limit
 * wins over the value. It then tries a private tag named by the paddingPrivateField property, or a
 * fixed fallback tag. As a last resort, only when the application reports prototype mode, it
 * estimates the value from a 64-bar histogram. A threshold is stored only when a non-negative
 * value was found, and any exception is logged and leaves the threshold unchanged.
 */
package lorratec.om.image.mammo.image;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.Histogram;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomTLV;
import lorratec.util.DicomUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

public class MammoDicomImage extends dicomImage {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    public MammoDicomImage(int _width, int _height) {
        super(_width, _height);
    }

    public MammoDicomImage(int _width, int _height, int _nb_vue) {
        super(_width, _height, _nb_vue);
    }

    @Override
    protected void getCLUTInfo() {
        // Outside a mammo context no padding is derived, and only the base CLUT setup runs.
        if (DicomUtilities.isMammoContext(getDicomStudy())) {
            initPixelPadding();
        }
        super.getCLUTInfo();
    }

    private void initPixelPadding() {
        // -1 means nothing found yet; it survives to the end whenever every source fails, and then
        // setPixelPaddingTreshold is skipped.
        int padding = -1;
        try {
            // With no header at all, padding stays -1 and nothing is set.
            if (dh != null) {
                // (0028,0120) Pixel Padding Value
                dicomTLV pixelPaddingValue = dh.findATLV(0x00280120);
                // (0028,0121) Pixel Padding Range Limit
                dicomTLV pixelPaddingRangeLimit = dh.findATLV(0x00280121);

                // When the range limit tag is present, its value is used in place of the padding
                // value tag.
                if (pixelPaddingRangeLimit != null) {
                    pixelPaddingValue = pixelPaddingRangeLimit;
                }

                if (pixelPaddingValue != null) {
                    // The VR decides between a signed and an unsigned short read; any other VR
                    // leaves padding at -1.
                    String vrImplicit = dh.getVRImplicit(pixelPaddingValue);
                    if ("SS".equals(vrImplicit)) {
                        padding = (Short) pixelPaddingValue.getShortsSigned();
                    } else if ("US".equals(vrImplicit)) {
                        padding = (Integer) pixelPaddingValue.getShortsUnsigned();
                    }
                } else // recherche dans les tags prives
                {
                    String paddingPrivateFieldS = thisLorratecApplication.getProperties("paddingPrivateField");
                    // The property is read as "group,subgroup", and Integer.decode accepts decimal
                    // or 0x-prefixed hex. A missing second token throws NoSuchElementException,
                    // which the catch below logs.
                    if (!paddingPrivateFieldS.isEmpty()) {
                        StringTokenizer st = new StringTokenizer(paddingPrivateFieldS, ",");
                        int group = Integer.decode(st.nextToken());
                        int subgroup = Integer.decode(st.nextToken());
                        pixelPaddingValue = dh.findATLV(group, subgroup);
                        LOGGER.info("Private field = [" + paddingPrivateFieldS + "]: value = " + pixelPaddingValue);
                    } else {
                        pixelPaddingValue = dh.findATLV(0x0045, 0x1029);
                    }

                    // (0008,0060) Modality
                    String modality = (dh.findATLV(0x00080060) != null) ? dh.findATLV(0x00080060).getString() : null;
                    if (pixelPaddingValue != null) {
                        // The tag may hold several backslash-separated values, and only the first
                        // is used, e.g. "100\200" gives 100. A non-numeric first value throws
                        // NumberFormatException, which is caught below.
                        String value = pixelPaddingValue.getString().trim();
                        String[] s = StringUtilities.getTokens(value, "\\", false);
                        if (s.length > 0) {
                            int paddingTmp = Integer.parseInt(s[0]);
                            // The value is accepted only from 0 up to getCBCenter() minus half
                            // getCBWidth() plus 10. For example, center 2000 and width 1000 give a
                            // limit of 1510, so 1600 is ignored and padding stays -1.
                            if (paddingTmp >= 0 && paddingTmp <= (getCBCenter() - (getCBWidth() / 2F) + 10)) {
                                padding = paddingTmp;
                            }
                        }
                    } else if (thisLorratecApplication.isPrototype() && DicomUtilities.isMammoContext(getDicomStudy())) {
                        // Histogram fallback, used only when no private tag was found, in
                        // prototype mode and mammo context.
                        int nbBarsOfHistogram = 64;
                        Histogram histo = new Histogram(this);
                        if (histo.getTab() != null) {
                            List<couple> limitedHisto = new ArrayList<>(Collections.<couple> nCopies(nbBarsOfHistogram, null));
                            // Rounding up keeps every index below 64. For example, 1000 entries
                            // give ceil(15.625) = 16 samples per bar, so i / 16 reaches at most 62
                            // and the last bar stays null.
                            int nbSamplesPerBar = (int) Math.ceil((float) histo.getTab().length / nbBarsOfHistogram);

                            for (int i = 0; i < histo.getTab().length; i++) {
                                couple thisHisto = limitedHisto.get(i / nbSamplesPerBar);
                                // Each bar is created lazily, with second fixed to the index of
                                // its first sample and first accumulating the counts of all its
                                // samples.
                                if (thisHisto == null) {
                                    thisHisto = new couple(0, i);
                                    limitedHisto.set(i / nbSamplesPerBar, thisHisto);
                                }
                                thisHisto.setFirst((int) thisHisto.getFirst() + histo.getTab()[i]);
                            }
                            // Sorts by count in descending order, with null bars last, so the two
                            // busiest bars come first.
                            List<couple> sortedLimitedHisto = VectorUtilities.sort(limitedHisto, new Comparator<couple>() {
                                @Override
                                public int compare(couple o1, couple o2) {
                                    if (o1 == null && o2 == null) {
                                        return 0;
                                    } else if (o1 == null) {
                                        return 1;
                                    } else if (o2 == null) {
                                        return -1;
                                    } else {
                                        int firstValue = (int) o1.getFirst();
                                        int secondValue = (int) o2.getFirst();
                                        if (firstValue == secondValue) {
                                            return 0;
                                        } else if (firstValue < secondValue) {
                                            return 1;
                                        } else {
                                            return -1;
                                        }
                                    }
                                }
                            });

                            // recherche des deux premieres places
                            couple firstMax = sortedLimitedHisto.get(0);
                            // With 64 bars index 1 always exists, but it is null when fewer than
                            // two bars were filled, and then no estimate is made.
                            couple secondMax = sortedLimitedHisto.get(1);

                            if (firstMax != null && secondMax != null) {
                                // Half the distance between the two bars' start indices, plus
                                // getMin() and half a bar width. For example, starts 0 and 320
                                // with 16 samples per bar and min 0 give 160 + 8 = 168.
                                int meanPos = Math.abs(((int) firstMax.getSecond() - (int) secondMax.getSecond()) / 2);
                                padding = getMin() + meanPos + nbSamplesPerBar / 2;
                            }

                        }

                    }
                }
            }

            if (padding >= 0) {
                setPixelPaddingTreshold(padding);
            }

        } catch (Throwable e) {
            LOGGER.error("Failed to init Pixel Padding", e);
        }

    }
}
