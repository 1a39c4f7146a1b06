/*
 * Holds a statement, a column count and per-column attributes for result metadata.
 */
package BrireRio.sql;

public class ResultSetMetaData extends Base
{
	private Statement sStatement;				// Standard name/colwidth etc
	private int nColumns;
	private ColAttrib[] Col;

}
