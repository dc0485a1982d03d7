/*
 * Splits a string into tokens separated by runs of spaces and returns them through the Enumeration
 * interface. After each skipDelimiters call, position rests on the first character of the next
 * token or at the end, and hasMore records whether a token remains. Leading, trailing and repeated
 * spaces never produce empty tokens.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class TokenEnumerator implements Enumeration
{

    private String text, delimiters;
    private char chars[];
    private int position;
    boolean hasMore;


    // always splits on spaces; the delimiter argument is not used
    public TokenEnumerator(String str, char delim)
    {
        String delimiters = String.valueOf(' ');
        text = str;
        this.delimiters = delimiters;
        // A null str throws NullPointerException here.
        chars = text.toCharArray();
        skipDelimiters(chars, delimiters);
    }


    /**
     * Moves position past delimiters and sets hasMore to whether a non-delimiter remains.
     */
    private void skipDelimiters(char[] value, String delimiters)
    {
        while ( position < value.length )
        {
            if ( delimiters.indexOf(value[position]) == -1 )
            {
                hasMore = true;
                return;
            }
            ++position;
        }
        hasMore = false;
    }


    /**
     * Example "ab  c": the scan stops at index 2, giving "ab", and position skips to 4; the next
     * call reaches the end and returns "c".
     */
    public final String nextToken()
    {
        if ( !hasMore )
        {
            throw new NoSuchElementException();
        }
        int i;
        int length;
        // The scan starts after position because the character at position is already known not to
        // be a delimiter.
        for ( i = position + 1, length = chars.length; i < length; ++i )
        {
            if ( delimiters.indexOf(chars[i]) != -1 )
            {
                break;
            }
        }
        if ( i >= length )
        {
            String str = text.substring(position);
            position = i;
            skipDelimiters(chars, delimiters);
            return str;
        }
        else
        {
            final String str = text.substring(position, i);
            position = i;
            skipDelimiters(chars, delimiters);
            return str;
        }
    }


    public final boolean hasMoreElements()
    {
        return hasMore;
    }


    public final Object nextElement()
    {
        // Like nextToken, it throws NoSuchElementException when no token remains.
        return nextToken();
    }
}
