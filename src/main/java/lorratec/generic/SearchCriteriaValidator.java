package lorratec.generic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

/**
 * Abstract class in charge of validating a set of SearchFieldValue.<br>
 * 
 * The concrete subclasses just have to implement the internalValidate() method.<br>
 * 
 * Usage :<br>
 * <code>
 * if (searchFieldValidator.validate(listOfFieldValues)) {<br>
 *     // do something
 * } else {<br>
 *     // display the error message<br>
 *     showMessage(searchFieldValidator.getMessage());<br>
 * }<br>
 * </code><br>
 */
public abstract class SearchCriteriaValidator {

   /** Default message to display if all else fails. */
   protected static final String DEFAULT_MESSAGE = "Invalid value";

   /** True if the validator is valid, false else. */
   protected boolean isValid;

   /** 
    * Current Message, empty string if none.
    */
   protected String message;

   /**
    * Whether or not the Validator is always valid.
    * Ex: force search when all fields are empty.
    */
   protected boolean forceValidate = false;
   
   /**
    * Controls the list of field values and returns the validator state.
    * Sets the resulting message if !isValid.
    * @param listOfFieldValues The list of field values.
    * @return The resulting state.
    */
   public boolean validate(List<SearchFieldValue> listOfFieldValues) {

      // The message is recomputed on every call, so it always matches the latest state; a valid
      // result clears any earlier error text.
      isValid = internalValidate(listOfFieldValues);
      message = isValid ? "" : evaluateMessage();

      return isValid;
   }

   /**
    * Controls a single field value and returns the validator state.
    * Sets the resulting message if !isValid.
    * @param fieldValue The field value to validate.
    * @return The resulting state.
    */
   public boolean validate(SearchFieldValue fieldValue) {
      // A single value is wrapped in a one-element list, so subclasses only ever see the list
      // form.
      return validate(Arrays.asList(fieldValue));
   }

   /** @see #message */
   public String getMessage() {
      return message;
   }

   /**
    * Gets the current state of the validation process.
    * @return True if the validator is valid, false else.
    */
   public boolean isValid() {
      return isValid;
   }

   /** Force validation and reset message. */
   public void forceValidate() {
      // Sets the state directly without calling internalValidate, so the result holds until the
      // next validate call.
      isValid = true;
      message = "";
   }
   
   /** Evaluates the message to display. */
   protected abstract String evaluateMessage();

   /**
    * Concrete implementation of the validation logic.
    * @param listOfFieldValues Ordered list of field values to validate.
    * @return True if the validator is valid, false else.
    */
   protected abstract boolean internalValidate(List<SearchFieldValue> listOfFieldValues);

   /**
    * Base class for a common SearchCriteriaValidator.
    * Handles a simple message template.
    */
   public static abstract class SimpleValidator extends SearchCriteriaValidator {

      /** Pattern of message to display if not valid. */
      protected FileTemplate messageTemplate;

      /** String Pattern of message to display if not valid. */
      protected String messageString;

      /** Define the value of the message to display if the field is invalid. */
      public String evaluatetMessage() {
         // messageTemplate must be set before this runs; only a FileTemplateException falls back
         // to DEFAULT_MESSAGE.
         try {
            return messageTemplate.generateFromString(messageString);
         } catch (FileTemplateException e) {
            return DEFAULT_MESSAGE;
         }
      }
   }

   /**
    * Base class for a Validator which is always Valid (especially when all fields are wildcards or empty).
    * Ex: please select some criteria ...
    */
   public static abstract class ForceWordsValidator extends SimpleValidator {

      /**
       *  Set of word which force a criteria to be valid.
       *  Ex: "*" -> empty   
       */
      private Set<String> forceWords;
      
      /** Constructor. Initialize list of forceWords. */
      public ForceWordsValidator() {
         // Starts empty, so with no words added checkWords matches only an empty list.
         forceWords = new HashSet<>();
      }
      
      /** Shortcut Constructor. Adds the given list of words. */
      public ForceWordsValidator(Set<String> forceWords) {
         this();
         addWords(forceWords);
      }

      /** Appends the given list of words to the one is use. */
      public ForceWordsValidator addWords(Set<String> forceWords) {
         this.forceWords.addAll(forceWords);
         return this;
      }

      /** Appends the given word to the list in use. */
      public ForceWordsValidator addWord(String forceWord) {
         forceWords.add(forceWord);
         return this;
      }

      /** Removes the given word from the list in use. */
      public ForceWordsValidator removeWord(String forceWord) {
         forceWords.remove(forceWord);
         return this;
      }

      /**
       * First checks for force words then call super.validate().
       * If listOfFieldValues contains only force words, then the validator is valid, 
       * otherwise call super implementation.
       * 
       * @see SearchCriteriaValidator#validate(List)
       */
      @Override
      public boolean validate(List<SearchFieldValue> listOfFieldValues) {
         // When every value is a force word, super.validate is skipped, so message keeps whatever
         // the previous call left there.
         isValid = checkWords(listOfFieldValues) ? true : super.validate(listOfFieldValues);
         return isValid;
      }

      /**
       * First checks for force words then call super.validate().
       * If the field value is a force word, then the validator is valid, 
       * otherwise call super implementation.
       * 
       * @see SearchCriteriaValidator#validate(SearchFieldValue)
       */
      @Override
      public boolean validate(SearchFieldValue fieldValue) {
         // The single value is checked against the force words here, then checked again by the
         // list overload that super.validate delegates to.
         isValid = checkWords(Arrays.asList(fieldValue)) ? true : super.validate(fieldValue);
         return isValid;
      }

      /**
       * Checks all field values to return true if ALL match a force word. 
       */
      protected boolean checkWords(List<SearchFieldValue> listOfFieldValues) {
         // An empty list passes the loop and counts as all force words, so it is always valid.
         for (SearchFieldValue fv : listOfFieldValues) {
            // Matching is exact and case-sensitive against the raw text, so "*" matches but " *"
            // does not.
            if (!forceWords.contains(fv.getText())) {
               return false;
            }
         }
         return true;
      }
   }

   /**
    * Base validator that only checks the min number of characters.
    * For more complex algorithms, concretes classes can either extend it or implement their own.
    */
   public static class MinLengthValidator extends ForceWordsValidator {

      /** Minimum authorized length. */
      private int minLength;

      /** Constructor. Defines the minimum authorized length. */
      public MinLengthValidator(int minLength) {
         this.minLength = minLength;
      }

      /** Checks the minimum length of the first field, wildcards excluded. An empty field is valid. */
      @Override
      protected boolean internalValidate(List<SearchFieldValue> listOfFieldValues) {
         // Only the first value is checked, so the list must not be empty. Stars are stripped
         // first: with minLength 3, "ab*" has length 2 and fails, while "***" has length 0 and
         // passes.
         String value = StringUtilities.removeGivenCharacters(listOfFieldValues.get(0).getText(), "*");
         int length = value.length();
         return length == 0 || length >= minLength;
      }

      /** @return Message with min length. */
      @Override
      protected String evaluateMessage() {
         return Language.translateMessage("Min {0} characters", minLength);
      }

      public int getMinLength() {
         return minLength;
      }
   }

   /**
    * Base class for a relation between many SearchCriteriaValidator.
    * The list order define the order of execution and therefore the order in which the validator are checked.
    * Doesn't inherit from SimpleValidator because an OperatorValidator contains at least 2 SearchCriteriaValidator
    * which implement their own messages.
    */
   public static abstract class AggregateValidator<T extends SearchCriteriaValidator> extends SearchCriteriaValidator {

      /** Aggregated validators, in order of execution. */
      protected List<T> validators;

      /** Message to display if not valid. */
      protected String message;

      /** Constructor. Saves the list of validators. */
      public AggregateValidator(List<T> validators) {
         // The list is copied, so later changes to the caller's list do not affect this validator.
         this.validators = new ArrayList<T>();
         this.validators.addAll(validators);
      }

      /**
       * Child messages are only current for the children that actually ran; after a short-circuit,
       * the others keep stale text.
       */
      @Override
      protected String evaluateMessage() {
         // Builds one line per child, in list order. Each line reads "- " plus that child's last
         // message, and an empty message still gives a "- " line.
         StringBuffer buffer = new StringBuffer();
         for (T validator : validators) {
            buffer.append("- ").append(validator.getMessage()).append("\r\n");
         }
         return buffer.toString();
      }
   }

   /**
    * Implements an AND relation between many SearchCriteriaValidator.
    * The list order define the order of execution and therefore the order in which the validator are checked.
    */
   public static class OperatorAndValidator<T extends SearchCriteriaValidator> extends AggregateValidator<T> {

      /** Constructor. Saves the list of validators. */
      public OperatorAndValidator(List<T> validators) {
         super(validators);
      }

      /** Only the first failing child has a current message, so only that one is reported. */
      @Override
      protected String evaluateMessage() {
         for (T validator : validators) {
            if (!validator.isValid()) {
               return "- " + validator.getMessage() + "\r\n";
            }
         }
         return super.evaluateMessage();
      }

      /** Called by super.validate(). */
      @Override
      protected boolean internalValidate(List<SearchFieldValue> listOfFieldValues) {
         for (T validator : validators) {
            // Stops at the first failure, so the children after it are not run and their messages
            // are not refreshed.
            if (!validator.validate(listOfFieldValues)) {
               return false;
            }
         }
         return true;
      }
   }
   
   /**
    * Implements an OR relation between many SearchCriteriaValidator.
    * The list order define the order of execution and therefore the order in which the validator are checked.
    */
   public static class OperatorOrValidator<T extends SearchCriteriaValidator> extends AggregateValidator<T> {

      /** Constructor. Saves the list of validators. */
      public OperatorOrValidator(List<T> validators) {
         super(validators);
      }

      /** Called by super.validate(). */
      @Override
      protected boolean internalValidate(List<SearchFieldValue> listOfFieldValues) {
         for (T validator : validators) {
            // Stops at the first success. The OR fails only when every child fails, so every child
            // message is fresh in that case.
            if (validator.validate(listOfFieldValues)) {
               return true;
            }
         }
         return false;
      }
   }

   /** Aggregate validator shortcut for MinLengthValidator. */
   public static class MinLengthAggregateValidator extends OperatorOrValidator<MinLengthValidator> {

      public MinLengthAggregateValidator(List<MinLengthValidator> validators) {
         super(validators);
      }
      
      /** @return The minimum lenght of the aggregated validators. */ 
      public int getMinLength() {
         // An empty validator list returns Integer.MAX_VALUE.
         int min = Integer.MAX_VALUE;
         for (MinLengthValidator v : validators) {
            if (v.getMinLength() < min) {
               min = v.getMinLength();
            }
         }
         return min;
      }

      @Override
      protected String evaluateMessage() {
         // Reports the smallest minimum, because meeting any one child's minimum is enough under
         // OR.
         return Language.translateMessage("Min {0} characters", getMinLength());
      }

   }
   
}
