/*
 * Loads correspondence rules from a text reader, one rule per line, and tests description pairs
 * against them. Each non-blank line has any '#' comment removed and is split on ';' into tokens
 * that are uppercased, with '*' turned into '.*'. Rules are kept in file order, and the priority
 * of each rule is its zero-based line index. checkMatching walks the rules in that order, and the
 * first rule that matches the first description decides the result.
 */
package lorratec.om.image.oneclickcompare;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.om.image.Info;

public class DescriptionCorrespondencesPreset extends Info
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ONE_CLICK_COMPARE);
    
    private List<DescriptionCorrespondences> correspondences = new ArrayList<DescriptionCorrespondences>();
    
    
    
    @Override
    protected void read(BufferedReader reader) throws Exception
    {
        if (reader == null)
        {
            throw new IllegalArgumentException("The reader to create this preset cannot be null!");
        }
        
        String line = null;
        
        // The counter advances on every line read, including blank ones and ones that yield no
        // rule, so a rule's priority equals its line index.
        int i = 0;
        
        while ((line = reader.readLine()) != null)
        {
            DescriptionCorrespondences dc = null;
            
            line = line.trim();
            
            if (!line.isEmpty())
            {
                // everything after # is a comment
                String comment = null;
                // For example, "CT THORAX*;CHEST # lungs" keeps " lungs" as the comment and "CT
                // THORAX*;CHEST " as the rule text.
                int commentPosition = line.indexOf("#");
                if (commentPosition != -1)
                {
                    comment = line.substring(commentPosition+1, line.length());
                    line = line.substring(0, commentPosition);
                }
                
                StringTokenizer st = new StringTokenizer(line, ";");
                
                // A comment-only line or a line like ";;" has zero tokens, so no rule is added,
                // though the line still consumes a priority value.
                if (st.countTokens() > 0)
                {
                    dc = new DescriptionCorrespondences();
                    dc.setPriority(i);
                    dc.setComment(comment);
                    
                    while (st.hasMoreTokens())
                    {
                        String token = st.nextToken().trim().toUpperCase();
                        
                        // Only '*' is converted, so "CT THORAX*" becomes "CT THORAX.*"; other
                        // regex characters in the file keep their regex meaning.
                        token = token.replaceAll("\\*", ".*");
                        
                        dc.addToken(token);
                        
                        
                    }
                }
                
                if (dc != null)
                {
                    this.correspondences.add(dc);
                }
            }
            
            i++;
        }
    }
    
    /**
     * Scans the whole set of correspondences trying to find a match between a pair of series
     */
    public boolean checkMatching(String description1, String description2)
    {
        for (DescriptionCorrespondences dc : this.correspondences)
        {
            // A result of 0 means the first description does not match this rule, so scanning
            // continues with the next rule.
            int result = dc.checkMatching(description1, description2);
            
            if (result == 0)
            {
            	if (LOGGER.isTraceEnabled())
            	{
            		String matchInfo = dc.toString();
            		
            		LOGGER.trace("\tPreset '{}' is Not Matching with history series '{}' for series '{}'", matchInfo, description2, description1);
            	}
            	
            	continue;
            }
            
            // a real match requires both descriptions to match
            boolean realMatch = result != 1;
            
            if (!realMatch)
            {
                if (LOGGER.isTraceEnabled())
                {
                	String matchInfo = dc.toString();
                	
                	LOGGER.trace("\tPreset '{}' is Not Matching with history series '{}' for series '{}'", matchInfo, description2, description1);
                }
            }
            else
            {
                if (LOGGER.isDebugEnabled())
                {
                	String matchInfo = dc.toString();
                	
                	LOGGER.trace("\tMatching Preset '{}' with history series '{}' for series '{}'", matchInfo, description2, description1);
                }
            }
            
            return realMatch;
        }
        
        if (LOGGER.isTraceEnabled())
        {
        	if (LOGGER.isTraceEnabled())
        	{
        		LOGGER.trace("None of the #{} preset found any description match with history series '{}' for series '{}' ", 
        		correspondences.size(), description2, description1);
        	}
        }
        
        // Reached only when no rule matches the first description, including when no rules were
        // loaded.
        return false;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        // The name field is inherited from Info.
        sb.append("DescriptionCorrespondences preset [").append(this.name).append("]\n");
        
        for (DescriptionCorrespondences dc : this.correspondences)
        {
            sb.append("\t").append(dc.toString()).append("\n");
        }
        
        return sb.toString();
    }
}
