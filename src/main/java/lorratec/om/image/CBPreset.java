/*
 * Defines CB presets, which yield a CBCenterWidth pair for an image. The nested study preset reads
 * that pair from the image header by name and cannot be loaded through read. Display names map a
 * fixed set of known names to translation keys.
 */
package lorratec.om.image;

import java.io.BufferedReader;

import lorratec.util.Language;

abstract public class CBPreset extends Info
{
    public CBPreset()
    {}

    public CBPreset(String presetName)
    {
        super(presetName);
    }

    /**
     * Each subclass decides how the pair is computed for the given image.
     */
    abstract public CBCenterWidth getCenterWidth(dicomImage image);

    abstract public CBPreset cloneMe();

    abstract public String[] getStringArray();

    /**
     * **************************************************************
     * CBPreset
     *
     */
    public static class StudyCBPreset extends CBPreset
    {
        /**
         * Name-only preset; there is no stored width or center.
         */
        public StudyCBPreset(String name)
        {
            setName(name);
        }

        /**
         * Loading from a reader always fails for this type.
         */
        @Override
        protected void read(BufferedReader inFile) throws Exception
        {
            throw new Exception("CBPreset.readFromString: it is impossible to save a CBPreset to disk");
        }

        /**
         * Two study presets are equal when their names are equal; other preset types never are.
         */
        @Override
        public boolean equals(Object obj)
        {
            if ((obj instanceof StudyCBPreset) && getName().equals(((StudyCBPreset) obj).getName()))
            {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return name != null ? name.hashCode() : 0;
        }

        /**
         * Looks up the pair in the image header under this preset's name.
         */
        @Override
        public CBCenterWidth getCenterWidth(dicomImage image)
        {
            return image.getCBPresetFromHeader(getName());
        }

        @Override
        public CBPreset cloneMe()
        {
            return new StudyCBPreset(getName());
        }

        /**
         * Two entries: the name and an empty second entry.
         */
        @Override
        public String[] getStringArray()
        {
            return new String[] { getName(), "" };
        }
    }

    /**
     * Immutable class
     */
    public static class CBCenterWidth
    {
        private float cbWidth = 0f;
        private float cbCenter = 0f;

        /**
         * Both values are fixed at construction and have no setters.
         */
        public CBCenterWidth(float width, float center)
        {
            cbWidth = width;
            cbCenter = center;
        }

        public float getCbWidth()
        {
            return cbWidth;
        }

        public float getCbCenter()
        {
            return cbCenter;
        }

        @Override
        public String toString()
        {
            return "width: " + cbWidth + " center: " + cbCenter;
        }

        /**
         * Float.compare treats -0.0f and 0.0f as different and NaN as equal to itself.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            CBCenterWidth that = (CBCenterWidth) o;

            if (Float.compare(that.cbCenter, cbCenter) != 0)
                return false;
            if (Float.compare(that.cbWidth, cbWidth) != 0)
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Both zeros hash to 0 because -0.0f != +0.0f is false. Unequal objects may share a
            // hash, so this stays consistent with equals.
            int result = (cbWidth != +0.0f ? Float.floatToIntBits(cbWidth) : 0);
            result = 31 * result + (cbCenter != +0.0f ? Float.floatToIntBits(cbCenter) : 0);
            return result;
        }
    }

    // toutes les chaines de caractere doivent etre a ajouter dans le properties resource
    protected String translate(String name)
    {
        // Each listed preset name maps to a translation key, several of them from French names.
        // Any other name, including null, is returned unchanged.
        if ("CT Thorax médiastin".equals(name))
        {
            return Language.translate("CT Thorax mediastinum");
        }
        if ("CT Abdomen without contrast".equals(name))
        {
            return Language.translate("CT Abdomen without contrast");
        }
        if ("CT Abdomen with contrast".equals(name))
        {
            return Language.translate("CT Abdomen with contrast");
        }
        if ("CT Angio".equals(name))
        {
            return Language.translate("CT Angio");
        }
        if ("CT Bones".equals(name))
        {
            return Language.translate("CT Bones");
        }
        if ("CT Brain Fosse postérieure".equals(name))
        {
            return Language.translate("CT Brain posterior fossa");
        }
        if ("CT Brain Etage supérieur".equals(name))
        {
            return Language.translate("CT Brain superior colliculus");
        }
        if ("CT Lung".equals(name))
        {
            return Language.translate("CT Lung");
        }
        return name;
    }

    @Override
    public String getDisplayName()
    {
        return translate(getName());
    }
}
