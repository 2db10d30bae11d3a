/*
 * Declares an empty package-private class with no fields or methods.
 */
package uk.co.norrotec.modbusgui;

class BooleanSettings$1 {
}
