/*
 * Contract for objects that supply connection settings as Properties.
 */
package BrireRio.sql;

import java.util.Properties;

public interface JConnectionProperties {
	
	public abstract Properties getProperties();

}
