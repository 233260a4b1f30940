/*
 * Holds one correspondence rule: a priority, an optional comment and a list of regular-expression
 * tokens. A description matches when its uppercased form fully matches any token. The pair check
 * tests the second description only after the first matches, so it yields 0, 1 or 2. Rules order
 * by descending priority, and equality and hashCode both use priority plus tokens in order while
 * ignoring the comment.
 */
package lorratec.om.image.oneclickcompare;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class DescriptionCorrespondences implements Comparable<DescriptionCorrespondences>
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ONE_CLICK_COMPARE);
	
    private int priority = 0;
    private String comment;
    /**
     * Each token is applied with String.matches, so it must match the whole description, not a
     * substring.
     */
    private List<String> tokens = new ArrayList<String>();
    
    
    
    public DescriptionCorrespondences()
    {
    }
    
    public void addToken(String token)
    {
        this.tokens.add(token);
    }
    
    public void setPriority(int priority)
    {
        this.priority = priority;
    }
    
    public void setComment(String comment)
    {
        this.comment = comment;
    }
    
    /**
     * Checks if a given description matches this preset
     */
    public boolean checkMatching(String description)
    {
        for (String token : this.tokens)
        {
            // Uppercasing lets tokens stored in upper case match any letter case. With no tokens
            // the method returns false, and a null description throws NullPointerException once a
            // token exists.
            description = description.toUpperCase();
            
            // support wildcards
            
            if (description.matches(token))
            {
            	return true; 
            }
        }
        
        return false;
    }
    
    /**
     * Checks if a pair of description matches this correspondence pre-set
     *  
     * @return 0 if none matched, 1 if only one matched, 2 both matched
     */
    public int checkMatching(final String description1, final String description2)
    {
        int result = 0;

        // The ID is a hash of both descriptions, built only when tracing, so that the trace lines
        // of one check can be correlated; otherwise it stays unused.
        String checkID = "";
        
        if (LOGGER.isTraceEnabled())
        {
        	String cat = description1 + description2;
        	
        	checkID = String.valueOf(Math.abs(cat.hashCode()));
        }
        
        // The second description is tried only if the first matched, so 1 means first-only; a pair
        // where only the second would match still scores 0.
        if (checkMatching(description1))
        {
            if (LOGGER.isTraceEnabled())
        	{
            	String matchInfo = toString();
            	
            	LOGGER.trace("\tMatching Preset '{}' with history series '{}' ({})", matchInfo, description1, checkID);
        	}
            
            result++;
            
            if (checkMatching(description2))
            {
                if (LOGGER.isTraceEnabled())
                {
                	String matchInfo = toString();
                	
                	LOGGER.trace("\t\tMatching Preset '{}' also with series '{}' ({})", matchInfo, description2, checkID);
                }

                result++;
            }
            else
            {
                if (LOGGER.isTraceEnabled())
                {
                	String matchInfo = toString();
                	
                	LOGGER.trace("\t\tPreset '{}' is Not Matching with series '{}' ({})", matchInfo, description2, checkID);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Compares priorities
     **/
    @Override
	public int compareTo(DescriptionCorrespondences obj)
    {
        // Higher priority sorts first: this at 2 against obj at 5 gives 3, placing this after obj.
        return obj.priority - this.priority; 
    }
    
    /**
     * This method considers the intrinsic content of this object
     * as qualifying this object
     */
    @Override
    public boolean equals(Object obj)
    {
        // The tokens are compared position by position, so the same tokens in a different order
        // are not equal.
        if (obj instanceof DescriptionCorrespondences)
        {
            DescriptionCorrespondences dc = (DescriptionCorrespondences) obj;
            
            // shortcuts if the number of tokens or the priority is different
            if (this.priority != dc.priority || this.tokens.size() != dc.tokens.size())
            {
                return false;
            }
            
            // if shortcuts do not apply then we have to go through each element
            for (int i = 0; i < this.tokens.size(); i++)
            {
                if (!this.tokens.get(i).equals(dc.tokens.get(i)))
                {
                    return false;
                }
            }
            
            return true;
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        int result = priority;
        // List.hashCode combines the elements in order, which keeps the hash consistent with
        // equals.
        result = 31 * result + (tokens != null ? tokens.hashCode() : 0);
        return result;
    }
    
    
    @Override
    public String toString() {
        
        StringBuilder sb = new StringBuilder();
        sb.append("Priority [").append(this.priority).append("] - ");
        sb.append("Comment [").append(this.comment).append("] - ");
        
        sb.append("Tokens [");
        for (String token : this.tokens) {
            sb.append(token).append(";");
        }
        sb.append("]");
        
        return sb.toString();
        
    }
}
