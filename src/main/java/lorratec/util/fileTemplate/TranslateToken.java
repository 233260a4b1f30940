package lorratec.util.fileTemplate;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.StringTokenizer;

import lorratec.util.FileTemplateCommon;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

/**
 * Handles the text between a translate marker and its end marker. The text is expanded as a
 * template, whitespace is collapsed, and the result is translated.
 */
public class TranslateToken extends Token {
    /**
     * Constructor method for an TranslateToken object.
     *
     * @param s the first parameter
     * @param e the second parameter
     * @param text the third parameter
     * @param factory the fourth parameter
     */
    TranslateToken(int s, int e,String text,BasicTokenFactory factory) {
        super(s, e,text,factory);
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
        StringTokenizer st = new StringTokenizer(getText());
        //skip directive
        st.nextToken();
        
        // The directive takes no arguments; any extra word is a syntax error.
        if (st.hasMoreTokens()) {
            throw new FileTemplateException(filename,
                    "Invalid {$Translate$} syntax", source,
                    getStart());
        }
        
        // Found before any output is written, so a missing end marker fails without writing a
        // partial translation.
        EndTranslateToken endTranslateToken = findMatchingEndTranslateToken(filename, source);
        
        // Searches for the same end marker a second time, inside getTranslationString.
        String valueSource = getTranslationString(filename, source);
        FileTemplateCommon fileTemplateCommon = new FileTemplateCommon(context, factory);
        
        StringWriter valueWriter = new StringWriter();
        // Nested template tokens are expanded before translation, so the dictionary lookup uses
        // the resolved text.
        fileTemplateCommon.generate(filename, valueWriter, valueSource);
        String value = valueWriter.toString();
        /* get language to translate to */
        String language = null;
        
        try {
            // If no language is set in the context, the application language is used.
            language = (String)context.getValue("language");
        } catch (PropertiesException e) {
            // do nothing, language remains null
        }
        
        if (language == null) {
            language = Language.getMyLanguage();
        }
        
        /* get dictionary type to use for translation */
        String dicoType = null;
        
        try {
            dicoType = (String)context.getValue("dictionarytype");
        } catch (PropertiesException e) {
            // do nothing, dicoType remains null
        } catch (IllegalArgumentException e) {
            // do nothing, dicoType remains null
        }
        
        /* do translation */
        String translation;
        
        // An empty dictionary type counts as unset, the same as null.
        if (dicoType == null || "".equals(dicoType)) {
            //standard version
            translation = Language.translate(value.toString(), language);
        } else {
            //version with dictionary type specified
            translation = Language.translateSpecific(value.toString(), language, dicoType);
        }
        
        /* print result */
        writer.write(translation);
        // Processing resumes after the end marker, so the enclosed text is not emitted a second
        // time.
        return endTranslateToken.getEnd();
    }
    
    /**
     * Method findMatchingEndTranslateToken.
     *
     * @param filename the first parameter
     * @param source the second parameter
     * @return EndTranslateToken
     * @throws FileTemplateException
     */
    protected EndTranslateToken findMatchingEndTranslateToken(String filename, String source)
    throws FileTemplateException {
        EndTranslateToken token = (EndTranslateToken)findMatching(filename, source, EndTranslateToken.class);
        
        if (token != null) {
            return token;
        }
        
        throw new FileTemplateException(filename,"No {$EndTranslate$} token found for '" + getText() + "'", source,getStart());
    }
    
    /**
     * Method skip.
     *
     * @param filename the first parameter
     * @param source the second parameter
     * @return int
     * @throws FileTemplateException
     */
    public int skip(String filename, String source) throws FileTemplateException {
        return findMatchingEndTranslateToken(filename,source).getEnd();
    }
    
    /**
     * Method getTranslationString.
     *
     * @param filename the first parameter
     * @param source the second parameter
     * @return String
     * @throws FileTemplateException
     */
    public String getTranslationString(String filename, String source) throws FileTemplateException {
        EndTranslateToken endTranslateToken = findMatchingEndTranslateToken(filename, source);
        String valueSource = source.substring(getEnd(),endTranslateToken.getStart());
        
        // Collapses runs of spaces, tabs and line breaks to single spaces and trims the ends. For
        // example "  Hello\n  world " becomes "Hello world", which is the form used as the lookup
        // key.
        StringTokenizer st = new StringTokenizer(valueSource," \t\n\r");
        StringBuffer result = new StringBuffer(valueSource.length());
        
        while (st.hasMoreTokens()) {
            if (result.length() != 0) {
                result.append(" ");
            }
            
            result.append(st.nextToken());
        }
        
        return result.toString();
    }
}
