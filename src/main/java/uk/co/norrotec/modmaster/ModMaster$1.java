/*
 * Declares an empty package-level class with no fields or methods.
 */
package uk.co.norrotec.modmaster;

class ModMaster$1 {}
