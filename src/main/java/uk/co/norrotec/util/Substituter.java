/*
 * Rewrites a string by matching a regular expression against the whole of it and filling a format
 * string with the captured groups.
 */
package uk.co.norrotec.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Substituter
{
    private final Pattern pattern;
    private final String format;
    
    public Substituter (Pattern pattern, String format)
    {
        this.pattern = pattern;
        this.format = format;
    }
    
    public Substituter (String regex, String format)
    {
        pattern = Pattern.compile (regex);
        this.format = format;
    }
    
    public String substitute (String input)
    {
        String[] args;
        int index;
        Matcher matcher;
        
        matcher = pattern.matcher (input);
        if (!matcher.matches ()) {
            return null;
        }
        // Group 0 is the whole match, so %1$s is the input and %2$s is the first group: regex Port
        // (\w+) with format %2$s lost turns Port COM1 into COM1 lost.
        args = new String[matcher.groupCount () + 1];
        for (index = 0; index < args.length; index++) {
            args[index] = matcher.group (index);
        }
        return String.format (format, (Object [])args);
    }
}
