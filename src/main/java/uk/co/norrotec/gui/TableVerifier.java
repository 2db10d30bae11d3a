package uk.co.norrotec.gui;

/** Interface for verifying the contents of a table view. */

public interface TableVerifier
{

    /**
     * Verify a table view cell value.
     *
     * @param value
     *            Value in the table cell.
     * @param row
     *            Table row number.
     * @param column
     *            Table column number.
     * @param duringEdit
     *            It is being checked during edit.
     *
     * @return The converted value, or {@code null} if invalid.
     */

    public String verify(String value, int row, int column,
                         boolean duringEdit);
}
