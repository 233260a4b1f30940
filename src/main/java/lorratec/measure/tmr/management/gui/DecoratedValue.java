/*
 * Pairs a raw string with HTML renderings for a table cell and its tooltip, optionally decorated
 * with an info icon. toString returns the cell HTML, so Swing components that draw values through
 * toString show the decorated form. Ordering uses only the raw value, while equality and hash code
 * compare all three strings.
 */
package lorratec.measure.tmr.management.gui;

import lorratec.awt.ImageIconManager;

public class DecoratedValue implements Comparable<DecoratedValue> {

    private String value;
    private String valueHtml;
    private String infoTooltipHtml;

    /**
     * Without an icon, value 12 and tooltip mm give a tooltip of 12, a horizontal rule, then mm in
     * bold. With an icon, the cell HTML places icon and value in a two-column borderless table,
     * and the tooltip shows the icon and the tooltip text but no longer the value.
     */
    public DecoratedValue(String value, String infoTooltip, String infoIconFileName) {
        this.value = value;
        valueHtml = "<html>" + value + "</html>";
        infoTooltipHtml = "<html>" + value + "<hr><b>" + infoTooltip + "</b></html>";

        if (infoIconFileName != null) {
            String infoIconImg = "<img src='file:" + ImageIconManager.getInstance().getIconPath(infoIconFileName) + "' />";
            valueHtml = "<html><table border='0' cellpadding='0' cellspacing='10' width='100%'><tr><td>" + infoIconImg + "</td><td nowrap>" + value + "</td></tr></table></html>";
            infoTooltipHtml = "<html>" + infoIconImg + "&nbsp;" + infoTooltip + "</html>";
        }
    }

    public String getValue() {
        return value;
    }

    public String getValueHtml() {
        return valueHtml;
    }

    public String getInfoTooltipHtml() {
        return infoTooltipHtml;
    }

    @Override
    public String toString() {
        return getValueHtml();
    }

    @Override
    public int compareTo(DecoratedValue o) {
        return getValue().compareTo(o.getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DecoratedValue that = (DecoratedValue) o;

        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        if (valueHtml != null ? !valueHtml.equals(that.valueHtml) : that.valueHtml != null) return false;
        return infoTooltipHtml != null ? infoTooltipHtml.equals(that.infoTooltipHtml) : that.infoTooltipHtml == null;

    }

    @Override
    public int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (valueHtml != null ? valueHtml.hashCode() : 0);
        result = 31 * result + (infoTooltipHtml != null ? infoTooltipHtml.hashCode() : 0);
        return result;
    }

}
