package lorratec.entity.tms.dailyactions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StorageCommitment_FieldToTest implements Serializable {
    static final long serialVersionUID = 87654321L;
    
    public String source = null;            // optional name of the source from which the test should be done (for example hl7.PID.3 is a source).
    public String name = null;              // name of the field to test.
    public Boolean testNull = null;         // null (default) means that an empty value is neither rejected nor accepted.
                                            // A value of false means that an empty value is not accepted.
                                            // A value of true means that the field must be empty.
    public String testLike = null;          // optional text that the tested field must contain.
    public String testNotLike = null;       // optional text that the tested field must not contain.
    public boolean mustEqual = false;       // indicates that we want the routed value to be equal to the value contained in this field (default is false);
    public String valueToEqual = null;      // this is the optional value that we want the routed value to be equal to (example: accession number (0008,0050)).
    public List<String> valuesList = new ArrayList<>();     // possible values of the field.
    
    public StorageCommitment_FieldToTest() {
    }        
    
    @Override
    public String toString() {
        String fieldToTestString = "StorageCommitment_FieldToTest(" 
                + "name=[" + name + "]"
                + (source == null ? "" : ", source=[" + source + "]")
                + (testNull == null ? ", don't test null values"
                        : ((testNull == true) ? ", must be null" : ", may not be null"))
                + (testLike != null ? ", must be like [" + testLike + "]" : "")
                + (testNotLike != null ? ", may not be like [" + testNotLike + "]" : "");

        if (mustEqual) {
            fieldToTestString += ", must equal my value";
            if (valueToEqual != null) {
                fieldToTestString += " [" + valueToEqual + "]";
            }
            
            if (! valuesList.isEmpty()) {
                fieldToTestString += " [list containing " + valuesList.size() + " values]";
            }
        }
        
        return fieldToTestString;
    }
}
