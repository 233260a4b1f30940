package lorratec.util.fileTemplate;

import java.util.StringTokenizer;

import lorratec.util.properties.PropertiesObjects;

/**
 * Class PacsTokenFactory.
 *
 */
public class PacsTokenFactory extends BasicTokenFactory {
    /**
     * Template context. It is never null, because both constructors fall back to an empty
     * PropertiesObjects.
     */
    private PropertiesObjects objects;
    
    /**
     * Constructor method for an PacsTokenFactory object.
     *
     * @param o the first parameter
     */
    public PacsTokenFactory(PropertiesObjects o) {
        if(o == null) {
            objects = new PropertiesObjects();
        } else {
            objects = o;
        }
    }
    
    /**
     * Constructor method for an PacsTokenFactory object.
     *
     */
    public PacsTokenFactory() {
        objects = new PropertiesObjects();
    }
    
    /**
     * Method createToken.
     *
     * @param s the first parameter
     * @param e the second parameter
     * @param text the third parameter
     * @param st the fourth parameter
     * @return Token
     */
    public Token createToken(int s, int e, String text, StringTokenizer st) {
        
        /* is this a Web type document */
        Object url = objects.get("url");
        
        // Translate markers are checked before the web switch, so they keep their meaning in web
        // documents.
        if ("translate".equalsIgnoreCase(text)) {
            return new TranslateToken(s, e,text, this);
        } else if ("endtranslate".equalsIgnoreCase(text)) {
            return new EndTranslateToken(s, e,text, this);
        } else if ( (url != null) && (url instanceof Boolean) && (Boolean) url ) {
            return new VariableWebToken(s, e,text, this);
        } else {
            return super.createToken(s, e,text, st);
        }
    }
}
