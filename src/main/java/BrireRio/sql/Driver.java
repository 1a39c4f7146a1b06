/*
 * Accepts URLs starting with jdbc:JDataConnect, in any case and after trimming, and opens a
 * Connection for them; connect returns null for any other URL.
 */
package BrireRio.sql;

import java.util.Properties;

public class Driver {

    public Connection connect(String strUrl, Properties propInfo) throws SQLException {

        if (acceptsURL(strUrl) == false) {
            return null;
        }
        Connection cConnection = new Connection();
        cConnection.Connect(strUrl, propInfo);
        return cConnection;
    }

    public boolean acceptsURL(String strUrl) throws SQLException {
      if (strUrl.toUpperCase().trim().startsWith("JDBC:JDATACONNECT") == true) {
            return (true);
        }
        return (false);
    }

    /**
     * Builds a new Connection only to read its version field.
     */
    public int getMajorVersion() {
        Connection c = new Connection();
        return (c.nMajorVersion);
    }

    public int getMinorVersion() {
        Connection c = new Connection();
        return (c.nMinorVersion);
    }
}
