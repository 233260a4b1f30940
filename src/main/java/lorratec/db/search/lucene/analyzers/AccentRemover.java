package lorratec.db.search.lucene.analyzers;

/**
 * Replace all accented chars by their latin transcription.
 */
public class AccentRemover
{
  /**
   *
   * Removes accents and umlauts from <em>input</em> and folds them to their ASCII counterparts.
   * The length of the char array can change with this filter
   * (umlauts, ligatures and ß are substituted by two chars !)<br>
   * <br>
   * <i>AÁÀÄÃÅÂÆ EÉÈËÊ IÍÌÏÎ OÓÖÒÔÕŒ UÚÙÜÛ ß</i>
   *
   */
  private char [] output = new char [256];
  /**
   * Count of chars written by the last removeAccents call; only the first outputPos chars of
   * output are valid.
   */
  private int outputPos;

  /**
   * Folds the first length chars of input into output and returns how many chars were written. The
   * buffer is reused across calls, so a second call overwrites the first call's result.
   */
  public int removeAccents(char[] input, int length)
  {
    // Worst-case length required:
    final int maxSizeNeeded = 2 * length;

    // The buffer is doubled until it holds 2 * length, since each input char yields at most two
    // output chars. For example, length 300 needs 600, so 256 grows to 512 and then 1024.
    int size = output.length;
    while (size < maxSizeNeeded) size *= 2;

    // The buffer is only reallocated when it must grow, and it never shrinks.
    if (size != output.length) output = new char [size];

    outputPos = 0;

    int pos = 0;

    for(int i = 0; i < length; i++, pos++)
    {
      final char c = input[pos];

      // Quick test: if it's not in range then just keep current character
      if (c < '\u00C0' || c > '\uFB06')
      {
        output[outputPos++] = c;
      }
      else
      {
        switch (c)
        {
          case '\u00C0' : // À
          case '\u00C1' : // Á
          case '\u00C2' : // Â
          case '\u00C3' : // Ã
          case '\u00C5' : // Å
            output[outputPos++] = 'A';
            break;
         // Umlauts and ligatures become two lowercase chars even when the input is uppercase, so
         // "Ä" gives "ae".
         case '\u00C4' : // Ä ae
         case '\u00C6' : // Æ ae
         case '\u00E4' : // ä ae
         case '\u00E6' : // æ ae
            output[outputPos++] = 'a';
            output[outputPos++] = 'e';
            break;

         case '\u00C8' : // È
         case '\u00C9' : // É
         case '\u00CA' : // Ê
         case '\u00CB' : // Ë
           output[outputPos++] = 'E';
           break;

          case '\u00CC' : // Ì
          case '\u00CD' : // Í
          case '\u00CE' : // Î
          case '\u00CF' : // Ï
            output[outputPos++] = 'I';
            break;

          case '\u00D2' : // Ò
          case '\u00D3' : // Ó
          case '\u00D4' : // Ô
          case '\u00D5' : // Õ
            output[outputPos++] = 'O';
            break;
          case '\u00D6' : // Ö oe
          case '\u0152' : // Œ oe
          case '\u00F6' : // ö oe
          case '\u0153' : // œ oe
            output[outputPos++] = 'o';
            output[outputPos++] = 'e';
            break;

          case '\u00D9' : // Ù
          case '\u00DA' : // Ú
          case '\u00DB' : // Û
            output[outputPos++] = 'U';
            break;
          case '\u00DC' : // Ü ue
          case '\u00FC' : // ü ue
            output[outputPos++] = 'u';
            output[outputPos++] = 'e';
            break;
          case '\u00DF' : // ß ss
            output[outputPos++] = 's';
            output[outputPos++] = 's';
            break;


         case '\u00E0' : // à
         case '\u00E1' : // á
         case '\u00E2' : // â
         case '\u00E3' : // ã
         case '\u00E5' : // å
            output[outputPos++] = 'a';
            break;
          case '\u00E8' : // è
          case '\u00E9' : // é
          case '\u00EA' : // ê
          case '\u00EB' : // ë
            output[outputPos++] = 'e';
            break;
          case '\u00EC' : // ì
          case '\u00ED' : // í
          case '\u00EE' : // î
          case '\u00EF' : // ï
            output[outputPos++] = 'i';
            break;
          case '\u00F2' : // ò
          case '\u00F3' : // ó
          case '\u00F4' : // ô
          case '\u00F5' : // õ
            output[outputPos++] = 'o';
            break;
          case '\u00F9' : // ù
          case '\u00FA' : // ú
          case '\u00FB' : // û
            output[outputPos++] = 'u';
            break;
          default :
            output[outputPos++] = c;
            break;
        }
      }
    }
    // This may exceed length when two-char substitutions occurred.
    return outputPos;
  }

  /**
   * Returns the internal buffer itself, which can be longer than the result. Callers must use the
   * count returned by removeAccents.
   */
  public char [] getOutput()
  {
    return output;
  }

  public String getOutputString()
  {
    return new String(output, 0, outputPos);
  }

}
