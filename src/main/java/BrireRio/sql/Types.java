/*
 * Groups package-private integer codes for SQL column types, one constant per type name, with the
 * same values as the matching constants in java.sql.Types. The class holds no state of its own.
 */
package BrireRio.sql;

public class Types {

  final static int BIGINT = -5;
  final static int BINARY = -2;
  final static int BIT = -7;
  final static int CHAR = 1;
  final static int DATE = 91;
  final static int DECIMAL = 3;
  final static int DOUBLE = 8;
  final static int FLOAT = 6;
  final static int INTEGER = 4;
  final static int LONGVARBINARY = -4;
  final static int LONGVARCHAR = -1;
  final static int NULL = 0;
  final static int NUMERIC = 2;
  final static int OTHER = 1111;
  final static int REAL = 7;
  final static int SMALLINT = 5;
  final static int TIME = 92;
  final static int TIMESTAMP = 93;
  final static int TINYINT = -6;
  final static int VARBINARY = -3;
  final static int VARCHAR = 12;
}
