/*
 * Wraps another Reporter and lets ordered rules rewrite reports before they are passed on. Each
 * call maps to its ReporterLevel and runs applyRules. The first rule whose level equals that level
 * and whose Substituter matches the whole message sends the rewritten text to the wrapped reporter
 * at the rule's new level. When no rule applies, the original call is forwarded unchanged, and
 * clear always forwards directly.
 */
package uk.co.norrotec.util;

import java.util.ArrayList;
import java.util.List;

public class SubstituteReporter implements Reporter
{
    private final Reporter reporter;
    private final List <Rule> rules;
    
    /**
     * Non-static so that apply can reach the enclosing reporter; all fields are fixed at
     * construction.
     */
    private class Rule
    {
        final ReporterLevel level;
        final Substituter substituter;
        final ReporterLevel newLevel;
        final String helpId;
        
        Rule (
            ReporterLevel level,
            Substituter substituter,
            ReporterLevel newLevel,
            String helpId)
        {
            this.level = level;
            this.substituter = substituter;
            this.newLevel = newLevel;
            this.helpId = helpId;
        }
        
        /**
         * Returns false, leaving the report untouched, when the level differs or the pattern fails
         * to match; otherwise it reports the rewritten message and returns true.
         */
        boolean apply (
            ReporterLevel level,
            String id,
            String message,
            Throwable throwable)
        {
            if (level != this.level) {
                return false;
            }
            message = substituter.substitute (message);
            if (message == null) {
                return false;
            }
            // A non-null helpId replaces the caller's id, which matters only for the ERROR,
            // WARNING and INFO targets, since the other calls take no id.
            if (helpId != null) {
                id = helpId;
            }
            // The throwable survives only for FATAL and DEBUG targets, and a NONE target matches
            // no case yet still returns true, so the report is dropped. Example: an ERROR rule
            // with new level WARNING turns error(id, msg) into warning(id, newMsg).
            switch (newLevel) {
            case FATAL:
                if (throwable == null) {
                    reporter.fatal (message);                    
                } else {
                    reporter.fatal (message, throwable);
                }
                break;
            case ERROR:
                reporter.error (id, message);                    
                break;
            case WARNING:
                reporter.warning (id, message);                    
                break;
            case INFO:
                reporter.info (id, message);                    
                break;
            case DEBUG:
                if (throwable == null) {
                    reporter.debug (message);                    
                } else {
                    reporter.debug (message, throwable);
                }
                break;
            case TRACE:
                reporter.trace (message);                    
                break;
            }
            return true;
        }
    }
    
    public SubstituteReporter (Reporter reporter)
    {
        this.reporter = reporter;
        rules = new ArrayList <Rule> ();
    }
    
    public void addRule (
        ReporterLevel match,
        Substituter substituter,
        ReporterLevel newLevel,
        String helpId)
    {
        rules.add (new Rule (match, substituter, newLevel, helpId));
    }

    public void addRule (
        ReporterLevel match,
        String regex,
        String format,
        ReporterLevel newLevel,
        String helpId)
    {
        rules.add (new Rule (
            match, new Substituter (regex, format), newLevel, helpId));
    }
    
    /**
     * Rules are tried in the order they were added and the first one that reports stops the
     * search, so an earlier rule shadows later ones for the same message.
     */
    private boolean applyRules (
        ReporterLevel level,
        String id,
        String message,
        Throwable throwable)
    {
        for (Rule rule : rules) {
            if (rule.apply (level, id, message, throwable)) {
                return true;
            }
        }
        return false;
    }
    
    @Override public void fatal (String message)
    {
        // Fatal, debug and trace have no id, so rules see null, and a report rerouted to error,
        // warning or info gets a null id unless the rule has a helpId.
        if (!applyRules (ReporterLevel.FATAL, null, message, null)) {
            reporter.fatal (message);
        }
    }

    @Override public void fatal (String message, Throwable throwable)
    {
        if (!applyRules (ReporterLevel.FATAL, null, message, throwable)) {
            reporter.fatal (message, throwable);
        }
    }

    @Override public void error (String id, String message)
    {
        if (!applyRules (ReporterLevel.ERROR, id, message, null)) {
            reporter.error (id, message);
        }
    }

    @Override public void warning (String id, String message)
    {
        if (!applyRules (ReporterLevel.WARNING, id, message, null)) {
            reporter.warning (id, message);
        }
    }

    @Override public void info (String id, String message)
    {
        if (!applyRules (ReporterLevel.INFO, id, message, null)) {
            reporter.info (id, message);
        }
    }

    @Override public void debug (String message)
    {
        if (!applyRules (ReporterLevel.DEBUG, null, message, null)) {
            reporter.debug (message);
        }
    }
        
    @Override public void debug (String message, Throwable throwable)
    {
        if (!applyRules (ReporterLevel.DEBUG, null, message, throwable)) {
            reporter.debug (message, throwable);
        }
    }

    @Override public void trace (String message)
    {
        if (!applyRules (ReporterLevel.TRACE, null, message, null)) {
            reporter.trace (message);
        }
    }
    
    @Override public void clear ()
    {
        reporter.clear ();
    }
}
