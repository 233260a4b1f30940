/*
 * Holds the text labels for the top, bottom, left and right edges of an image, built from
 * orientation letters, and derives new label sets for flipped or rotated views. findLaterality
 * fills them from a two-part header value, deriving each opposite edge with getOpposite. When that
 * fails, findLateralityWithVector works them out from the image orientation numbers instead. An
 * object whose four labels are all null or empty counts as undefined, and every transform of such
 * an object returns a fresh empty one.
 */
package lorratec.om.image;

import java.util.StringTokenizer;

import lorratec.util.System_Out_Display;

public class Laterality {

  public Laterality() {
  }

  /**
   * Arguments come in the order bottom, right, top, left, which copy and every transform below
   * rely on.
   */
  protected Laterality(String bottom, String right, String top, String left) {
    super();
    this.top = top;
    this.bottom = bottom;
    this.left = left;
    this.right = right;
  }

  public Laterality copy() {
    return new Laterality(this.bottom, this.right, this.top, this.left);
  }

  private String top    = "";
  private String bottom = "";
  private String left   = "";
  private String right  = "";

  /**
   * @return the bottom
   */
  public String getBottom() {
    return bottom;
  }

  /**
   * @param bottom the bottom to set
   */
  public void setBottom(String bottom) {
    this.bottom = bottom;
  }

  /**
   * @return the left
   */
  public String getLeft() {
    return left;
  }

  /**
   * @param left the left to set
   */
  public void setLeft(String left) {
    this.left = left;
  }

  /**
   * @return the right
   */
  public String getRight() {
    return right;
  }

  /**
   * @param right the right to set
   */
  public void setRight(String right) {
    this.right = right;
  }

  /**
   * @return the top
   */
  public String getTop() {
    return top;
  }

  /**
   * @param top the top to set
   */
  public void setTop(String top) {
    this.top = top;
  }

  public Laterality getVerticalFlipped() {
    if (isUndefined()) return new Laterality();
    // Swaps top and bottom; left and right stay.
    return new Laterality(top, right, bottom, left);
  }

  public Laterality getHorizontalFlipped() {
    if (isUndefined()) return new Laterality();
    // Swaps left and right; top and bottom stay.
    return new Laterality(bottom, left, top, right);
  }

  public Laterality rotateClockwise() {
    if (isUndefined()) return new Laterality();
    // The old left label moves to the top, top to right, right to bottom and bottom to left.
    return new Laterality(right, top, left, bottom);
  }

  public Laterality rotateCounterClockwise() {
    if (isUndefined()) return new Laterality();
    // The old right label moves to the top, top to left, left to bottom and bottom to right.
    return new Laterality(left, bottom, right, top);
  }

  public static String getOpposite(String lateralityString) {
    if (lateralityString == null) return null;
    if ("".equals(lateralityString)) return "";
    // Longer strings map letter by letter, e.g. "LP" gives "RA"; one unknown letter makes the
    // whole call throw.
    if (lateralityString.length() > 1) {
      String result = "";
      for (int i = 0; i < lateralityString.length(); i++) {
        result += getOpposite(lateralityString.substring(i, i + 1));
      }
      return result;
    }
    switch (lateralityString) {
    case "A":
      return "P";
    case "P":
      return "A";
    case "L":
      return "R";
    case "R":
      return "L";
    case "H":
      return "F";
    case "F":
      return "H";
    }
    throw new IllegalArgumentException("Invalid laterality : '" + lateralityString + "'");
  }

  public boolean isUndefined() {
    return (top == null || top.isEmpty()) && (bottom == null || bottom.isEmpty()) && (left == null || left.isEmpty())
	    && (right == null || right.isEmpty());
  }

  public static Laterality findLaterality(dicomHeader dh) {
    dicomTLV d = dh.getTLV(0x200020);
    dicomTLV SOPClassUID = dh.getTLV(0x80016);
    // With exactly two backslash-separated parts, and unless the SOP class is the excluded one,
    // the first part labels the right edge and the second the bottom, and the opposite edges get
    // the reversed letters: "L\F" gives right L, left R, bottom F, top H.
    StringTokenizer st = new StringTokenizer(d.getValueAsString(), "\\");
    if (st.countTokens() == 2 && !"1.2.840.10008.5.1.4.1.1.13.1.3".equals(SOPClassUID.getValueAsString())) {
      try {
	Laterality laterality = new Laterality();
	String valueLR = ((String) st.nextElement()).toUpperCase().trim();
	laterality.setRight(valueLR);
	laterality.setLeft(getOpposite(valueLR));
	String valueHF = ((String) st.nextElement()).toUpperCase().trim();
	laterality.setBottom(valueHF);
	laterality.setTop(getOpposite(valueHF));
	return laterality;
      } catch (IllegalArgumentException e) {
	// An unknown letter is logged, and the orientation numbers are tried instead.
	System_Out_Display.addSaveError(e.getMessage());
	return findLateralityWithVector(dh);
      }
    } else {
      return findLateralityWithVector(dh);
    }
  }

  public String getDicomTlvValue() {
    // Gives the same right-then-bottom form that findLaterality parses, e.g. "L\F".
    return getRight() + "\\" + getBottom();
  }

  public static Laterality findLateralityWithVector(dicomHeader dh) {
    Laterality laterality = new Laterality();
    try {
      float[] coor = dh.getImageOrientation();
      float[] length = new float[3];
      // Each patient axis i pairs entry i with entry i+3, and its squared length shows how far
      // that axis lies in the image plane.
      length[0] = coor[0] * coor[0] + coor[3] * coor[3];
      length[1] = coor[1] * coor[1] + coor[4] * coor[4];
      length[2] = coor[2] * coor[2] + coor[5] * coor[5];

      // The axis with the smallest length is zeroed so it sets no label; a tie involving the first
      // axis zeroes the first, and a tie between the second and third zeroes the third.
      if (length[0] <= length[1] & length[0] <= length[2]) {
	coor[0] = 0;
	coor[3] = 0;
      } else if (length[1] < length[2] & length[1] < length[0]) {
	coor[1] = 0;
	coor[4] = 0;
      } else {
	coor[2] = 0;
	coor[5] = 0;
      }

      // For the first axis the positive direction is labelled L and the negative R, and the second
      // and third blocks do the same with P/A and H/F. A zero row entry lets the column sign alone
      // label bottom and top, with both zero setting nothing. Otherwise an angle past 45 degrees
      // either way labels bottom and top, and a smaller one labels right and left. E.g.
      // 1,0,0,0,1,0 zeroes the third axis and gives right L, left R, bottom P, top A.
      if (coor[0] == 0) {
	if (coor[3] > 0) {
	  laterality.setBottom("L");
	  laterality.setTop("R");
	} else if (coor[3] != 0) {
	  laterality.setBottom("R");
	  laterality.setTop("L");
	}
      } else {
	float angle = (float) Math.atan(coor[3] / coor[0]);
	if (coor[0] > 0) {
	  if (angle > Math.PI / 4) {
	    laterality.setBottom("L");
	    laterality.setTop("R");
	  } else if (angle < -Math.PI / 4) {
	    laterality.setBottom("R");
	    laterality.setTop("L");
	  } else {
	    laterality.setRight("L");
	    laterality.setLeft("R");
	  }
	} else {
	  if (angle > Math.PI / 4) {
	    laterality.setBottom("R");
	    laterality.setTop("L");
	  } else if (angle < -Math.PI / 4) {
	    laterality.setBottom("L");
	    laterality.setTop("R");
	  } else {
	    laterality.setRight("R");
	    laterality.setLeft("L");
	  }
	}
      }
      if (coor[1] == 0) {
	if (coor[4] > 0) {
	  laterality.setBottom("P");
	  laterality.setTop("A");
	} else if (coor[4] != 0) {
	  laterality.setBottom("A");
	  laterality.setTop("P");
	}
      } else {
	float angle = (float) Math.atan(coor[4] / coor[1]);
	if (coor[1] > 0) {
	  if (angle > Math.PI / 4) {
	    laterality.setBottom("P");
	    laterality.setTop("A");
	  } else if (angle < -Math.PI / 4) {
	    laterality.setBottom("A");
	    laterality.setTop("P");
	  } else {
	    laterality.setRight("P");
	    laterality.setLeft("A");
	  }
	} else {
	  if (angle > Math.PI / 4) {
	    laterality.setBottom("A");
	    laterality.setTop("P");
	  } else if (angle < -Math.PI / 4) {
	    laterality.setBottom("P");
	    laterality.setTop("A");
	  } else {
	    laterality.setRight("A");
	    laterality.setLeft("P");
	  }
	}
      }
      if (coor[2] == 0) {
	if (coor[5] > 0) {
	  laterality.setBottom("H");
	  laterality.setTop("F");
	} else if (coor[5] != 0) {
	  laterality.setBottom("F");
	  laterality.setTop("H");
	}
      } else {
	float angle = (float) Math.atan(coor[5] / coor[2]);
	if (coor[2] > 0) {
	  if (angle > Math.PI / 4) {
	    laterality.setBottom("H");
	    laterality.setTop("F");
	  } else if (angle < -Math.PI / 4) {
	    laterality.setBottom("F");
	    laterality.setTop("H");
	  } else {
	    laterality.setRight("H");
	    laterality.setLeft("F");
	  }
	} else {
	  if (angle > Math.PI / 4) {
	    laterality.setBottom("F");
	    laterality.setTop("H");
	  } else if (angle < -Math.PI / 4) {
	    laterality.setBottom("H");
	    laterality.setTop("F");
	  } else {
	    laterality.setRight("F");
	    laterality.setLeft("H");
	  }
	}
      }
      // A later axis overwrites any edge already set by an earlier one.
      return laterality;
    } catch (Exception e) {
      // Any failure, such as a missing or short orientation array, gives an empty, undefined
      // result.
      return new Laterality();
    }
  }

}
