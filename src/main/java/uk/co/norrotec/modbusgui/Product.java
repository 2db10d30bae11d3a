/*
 * Describes a product edition: code, version numbers, name, description, and whether it has slave
 * mode or is a tester.
 */
package uk.co.norrotec.modbusgui;

public interface Product {
	public int getCode();

	public int getMajorVersion();

	public String getVersion();

	public String getName();

	public String getDescription();

	public boolean hasSlaveMode();

	public boolean isTester();

	public Class getProductClass();
}
