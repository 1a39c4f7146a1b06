/*
 * Holds database metadata answers as private fields: feature flags, supported function lists,
 * numeric limits, the default isolation level and descriptive strings. The class declares no
 * methods, so its only behaviour is what it inherits from Base.
 */
package BrireRio.sql;

public class DatabaseMetaData extends Base {
  /**
   * One flag per capability. They cover table and procedure access, transactions, ORDER BY and
   * GROUP BY, identifier case handling, and where catalogs and schemas may appear. They also cover
   * cursor and statement survival across commit and rollback, and positioned updates and deletes.
   */
  private boolean
      ballProceduresAreCallable;
  private boolean
      ballTablesAreSelectable;
  private boolean
      bsupportsTransactions;
  private boolean
      bisCatalogAtStart;
  private boolean
      bsupportsExpressionsInOrderBy;
  private boolean
      bsupportsOrderByUnRelated;
  private boolean
      bsupportsGroupByUnRelated;
  private boolean
      bsupportsGroupBy;
  private boolean
      bsupportsMixedCaseIdentifiers;
  private boolean
      bstoresUpperCaseIdentifiers;
  private boolean
      bstoresLowerCaseIdentifiers;
  private boolean
      bstoresMixedCaseIdentifiers;
  private boolean
      bsupportsMixedCaseQuotedIdentifiers;
  private boolean
      bstoresUpperCaseQuotedIdentifiers;
  private boolean
      bstoresLowerCaseQuotedIdentifiers;
  private boolean
      bstoresMixedCaseQuotedIdentifiers;
  private boolean
      bsupportsCatalogsInDataManipulation;
  private boolean
      bsupportsCatalogsInIndexDefinitions;
  private boolean
      bsupportsCatalogsInPrivilegeDefinitions;
  private boolean
      bsupportsCatalogsInProcedureCalls;
  private boolean
      bsupportsCatalogsInTableDefinitions;
  private boolean
      bsupportsSchemasInDataManipulation;
  private boolean
      bsupportsSchemasInIndexDefinitions;
  private boolean
      bsupportsSchemasInPrivilegeDefinitions;
  private boolean
      bsupportsSchemasInProcedureCalls;
  private boolean
      bsupportsSchemasInTableDefinitions;
  private boolean
      bsupportsOpenCursorsAcrossCommit;
  private boolean
      bsupportsOpenCursorsAcrossRollback;
  private boolean
      bsupportsOpenStatementsAcrossCommit;
  private boolean
      bsupportsOpenStatementsAcrossRollback;
  private boolean
      bsupportsPositionedUpdate;
  private boolean
      bsupportsPositionedDelete;

  /**
   * Lists of supported numeric, string, system and date/time functions.
   */
  private String sNumericFunctions;
  private String sStringFunctions;
  private String sSystemFunctions;
  private String sDateTimeFunctions;

  /**
   * Maximum literal and name lengths, column and table counts, connection and statement limits,
   * and row size.
   */
  private int
      nMaxBinaryLiteralLength;
  private int
      nMaxCharacterLiteralLength;
  private int
                            nMaxCatalogNameLength;
  private int
      nMaxColumnNameLength;
  private int
      nMaxColumnsInGroupBy;
  private int
      nMaxColumnsInIndex;
  private int
      nMaxColumnsInOrderBy;
  private int
      nMaxColumnsInSelect;
  private int
      nMaxColumnsInTable;
  private int
      nMaxConnections;
  private int
      nMaxCursorNameLength;
  private int
      nMaxIndexLength;
  private int
      nMaxProcedureNameLength;
  private int
      nMaxRowSize;
  private int
      nMaxSchemaNameLength;
  private int
      nMaxStatements;
  private int
      nMaxStatementLength;
  private int
      nMaxTableNameLength;
  private int
      nMaxTablesInSelect;
  private int
      nMaxUserNameLength;
  /**
   * Default transaction isolation level code.
   */
  private int
      ngetDefaultTransactionIsolation;
  /**
   * Descriptive strings: separators, terms, product name and version, search escape, extra name
   * characters, SQL keywords and user name.
   */
  private String sCatalogSeparator;
  private String sCatalogTerm;
  private String sDatabaseProductName;
  private String sDatabaseProductVersion;
  private String sExtraNameCharacters;
  private String sProcedureTerm;
  private String sSchemaTerm;
  private String sSearchStringEscape;
  private String sSQLKeywords;
  private String sUserName;
}
