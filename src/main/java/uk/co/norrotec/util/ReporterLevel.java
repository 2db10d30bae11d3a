/*
 * Names the reporting severities; SubstituteReporter also accepts NONE as a rule's target level.
 */
package uk.co.norrotec.util;

public enum ReporterLevel
{
    FATAL, ERROR, WARNING, INFO, DEBUG, TRACE, NONE;
}
