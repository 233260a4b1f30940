/*
 * Image rotation setting in 90-degree steps, stored as the name strings "None", "90", "180" and
 * "270".
 */
package lorratec.om.image.enums;

 public enum ImageRotation {

        NONE("None"),
        ROTATION_90("90"),
        ROTATION_180("180"),
        ROTATION_270("270") ;

        private String name;

        private ImageRotation(String name) {
            this.name = name;
        }

        /**
         * Gets the name.
         *
         * @return the name
         */
        public String getName() {
            return this.name;
        }

        /**
         * Case-insensitive match on the name, so "90" gives ROTATION_90. Null or any other text
         * returns null, not NONE.
         */
        public static ImageRotation fromString(String parameterName) {
            if (parameterName != null) {
                for (ImageRotation objType : values()) {
                    if (parameterName.equalsIgnoreCase(objType.getName())) return objType;
                }
            }
            return null;
        }
    }
