package lorratec.util.fileTemplate;

import java.io.IOException;
import java.io.Writer;

import lorratec.util.FileTemplateException;
import lorratec.util.properties.PropertiesObjects;

/**
 * Reached only when an end marker is processed on its own. A matched end is jumped over by
 * TranslateToken, so getting here means the template has an unmatched end.
 */
public class EndTranslateToken extends AtomicToken {
    /**
     * Constructor method for an EndTranslateToken object.
     *
     * @param s the first parameter
     * @param e the second parameter
     * @param text the third parameter
     * @param factory the fourth parameter
     */
    public EndTranslateToken(int s, int e,String text,BasicTokenFactory factory) {
        super(s, e,text, factory);
    }
    
    /**
     * Method treat.
     *
     * @param filename the first parameter
     * @param source the second parameter
     * @param writer the third parameter
     * @param context the fourth parameter
     * @return int
     * @throws IOException
     * @throws FileTemplateException
     */
    public int treat(String filename, String source, Writer writer, PropertiesObjects context)
    throws IOException, FileTemplateException {
        // Reports the start offset of the stray marker so the error points at it in the template.
        throw new FileTemplateException(filename,
                "{$EndTranslate$} without matching {$Translate$}",source, getStart());
    }
}
