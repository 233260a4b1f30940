/*
 * Lists the standard film sizes by string id, with width and height in inches; metric sizes are
 * converted when the constants are built, and getFilmSize maps an id back to its constant.
 */
package lorratec.om.image.dicomprint.enums;

public enum FilmSize {
    IN8X10("8INX10IN", 8, 10),
    IN8_5X11("8_5INX11IN", 8.5, 11),
    IN10X12("10INX12IN", 10, 12),
    IN10X14("10INX14IN", 10, 14),
    IN11X14("11INX14IN", 11, 14),
    IN11X17("11INX17IN", 11, 17),
    IN14X14("14INX14IN", 14, 14),
    IN14X17("14INX17IN", 14, 17),
    /**
     * Centimetres are divided by 2.54, so 24 cm gives about 9.45 in.
     */
    CM24X24("24CMX24CM", 24 / 2.54, 24 / 2.54),
    CM24X30("24CMX30CM", 24 / 2.54, 30 / 2.54),
    /**
     * Millimetres are divided by 25.4, so A4 is about 8.27 by 11.69 in.
     */
    A4("A4", 210 / 25.4, 297 / 25.4),
    A3("A3", 297 / 25.4, 420 / 25.4);

    private final String id;
    private final double widthInInches;
    private final double heightInInches;

    private FilmSize(String id, double w, double h) {
        this.id = id;
        widthInInches = w;
        heightInInches = h;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }

    public double getWidthInInches() {
        return widthInInches;
    }

    public double getHeightInInches() {
        return heightInInches;
    }

    /**
     * Exact, case-sensitive match on id; an unknown or null id returns null.
     */
    public static FilmSize getFilmSize(String id) {
        FilmSize[] filmSizes = FilmSize.values();
        for (FilmSize filmSize : filmSizes) {
            if (filmSize.getId().equals(id)) {
                return filmSize;
            }
        }
        return null;
    }
}
