/*
 * Holds a color look-up table as three parallel byte lists (red, green, blue) that share one
 * index. The lists are filled either by a 256-entry linear gray ramp, where entry i is (i, i, i),
 * or by read, which parses a name line, a header line and then one "r g b" line per entry.
 * getColor turns an index into an AWT Color and mirrors the index when the table is inverted.
 * Every type given to the constructor builds the same ramp; the types differ only in name and in
 * the inverted flag.
 */
package lorratec.om.image;

import java.awt.Color;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import lorratec.util.Language;

public class Clut extends Info {
    /**
     * After read this is always the number of parsed entries, because a count in the header is
     * overwritten; the built-in ramp sets it to 256.
     */
    private int numberOfColor;
    /**
     * Values are stored as signed bytes, so a component above 127 is held as a negative number
     * (200 becomes -56) until getColor converts it back.
     */
    private List<Byte> red;
    private List<Byte> green;
    private List<Byte> blue;
    private boolean inverted;
    private boolean isPercent;

    public static final int GRAY = 0;
    public static final int SIGMOID = 1;
    public static final int INVERT = 2;
    public static final String[] TYPE_NAMES = {"GRAY", "SIGMOID", "Invert Gray Scale"};
    /**
     * isMonochrome uses this array only for its length, so it must stay as long as TYPE_NAMES.
     */
    public static final int[] TYPE_MONOCHROME = {GRAY, SIGMOID, INVERT};

    /**
     * type indexes TYPE_NAMES, so it must be 0 to 2 or the array access throws.
     */
    public Clut(int type) {
        initLinearGray(type);
        inverted = type == INVERT;
    }

    public Clut() {
    }

    private void initLinearGray(int type) {
        name = TYPE_NAMES[type];
        numberOfColor = 256;
        red = new ArrayList<>();
        green = new ArrayList<>();
        blue = new ArrayList<>();
        for (int i = 0; i < numberOfColor; i++) {
            red.add((byte) i);
            green.add((byte) i);
            blue.add((byte) i);
       }
   }

    @Override
    protected void read(BufferedReader inFile) throws Exception {
        name = inFile.readLine();
        // Matched with endsWith, so a name that only ends in "Invert Gray Scale" also gives the
        // built-in inverted ramp, and the rest of the stream is never read.
        if (name.endsWith("Invert Gray Scale")) {
            initLinearGray(INVERT);
            inverted = true;
            return;
        }
        //numero de color
        StringTokenizer st = new StringTokenizer(inFile.readLine(), " \t");
        String tempS = st.nextToken();
        if (tempS.contains("%")) { //prct
            isPercent = true;
        } else {
            numberOfColor = Integer.parseInt(tempS);
        }
        red = new ArrayList<>();
        green = new ArrayList<>();
        blue = new ArrayList<>();
        String line;
        while ((line = inFile.readLine()) != null) {
            StringTokenizer phrase = new StringTokenizer(line, "\t ");
            // A blank line has zero tokens and also throws, so the stream must end right after the
            // last color row.
            if (phrase.countTokens() != 3) {
                throw new Exception("Error in CLUT coding " + phrase);
            }
            red.add((byte) Integer.parseInt(phrase.nextToken()));
            green.add((byte) Integer.parseInt(phrase.nextToken()));
            blue.add((byte) Integer.parseInt(phrase.nextToken()));
       }
       numberOfColor = red.size();
   }

    public int getNumberOfColor() {
        return numberOfColor;
    }

    public List<Byte> getRed() {
        return red;
    }

    public List<Byte> getGreen() {
        return green;
    }

    public List<Byte> getBlue() {
        return blue;
    }

    /**
     * The comparison is exact and case-sensitive, so only "GRAY", "SIGMOID" and "Invert Gray
     * Scale" count as monochrome.
     */
    public static boolean isMonochrome(String name) {
        for (int i = 0; i < TYPE_MONOCHROME.length; i++) {
            if (TYPE_NAMES[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInverted() {
        return inverted;
    }

    /**
     * Names that are not listed here come back unchanged and untranslated.
     */
    protected String translate(String name) {
        if ("Scale 99".equals(name)) {
            return Language.translate("Scale 99");
        }
        if ("Gray Scale".equals(name)) {
            return Language.translate("Gray Scale");
        }
        if ("Invert Gray Scale".equals(name)) {
            return Language.translate("Invert Gray Scale");
        }
        if ("Rainbow".equals(name)) {
            return Language.translate("Rainbow");
        }
        if ("Scale 0".equals(name)) {
            return Language.translate("Scale 0");
        }
        if ("Scale 3".equals(name)) {
            return Language.translate("Scale 3");
        }
        if ("Scale91".equals(name)) {
            return Language.translate("Scale91");
        }
        if ("Scale 98".equals(name)) {
            return Language.translate("Scale 98");
        }
        return name;
    }

    @Override
    public String getDisplayName() {
        return translate(getName());
    }

    @Override
    public String toString() {
        return "CLUT " + getName() + " " + realName;
    }

    //
    // retourne une couleur
    //
    public Color getColor(int idx) {
        Color color = null;
        // An index outside 0 to numberOfColor - 1 returns null rather than throwing.
        if (idx >= 0 && idx < numberOfColor) {
            if (inverted) {
                // With 256 colors, index 0 reads entry 255 and index 255 reads entry 0.
                idx = numberOfColor - 1 - idx;
            }
            // Adding 256 undoes the signed byte cast, so a stored -56 becomes 200 and every
            // component falls in 0 to 255.
            color = new Color(red.get(idx) < 0 ? red.get(idx) + 256 : (int) red.get(idx),
                    green.get(idx) < 0 ? green.get(idx) + 256 : (int) green.get(idx),
                    blue.get(idx) < 0 ? blue.get(idx) + 256 : (int) blue.get(idx));
        }
        return color;
    }

    /**
     *
     * @return - if the values of the color table are given in percent
     */
    public boolean isPercent() {
        return isPercent;
    }

}
