/*
 * Keeps one lazily created, process-wide instance that caches DataSource objects by JNDI name and
 * hands out a new Connection from the cached source on each call. Reads go through a volatile map
 * without locking. A miss enters the synchronized locateDataSource, which checks again, looks the
 * name up under java:comp/env/ and publishes a copied map, so readers never see a map being
 * modified.
 */
package com.norberia.business.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataSourceLocator is a singleton that maintains a pool of open DataSources (db connections) for reuse
 * by the Business Layer.
 */
final class DataSourceLocator {
  private static final Log log = LogFactory.getLog(DataSourceLocator.class);
  private static DataSourceLocator locator;
  /**
   * Replaced as a whole; never modified after it is published.
   */
  private volatile Map dataSources;
  
  private final InitialContext jndiContext = new InitialContext();

  /**
   * 
   * @throws NamingException 
   */
  public static final synchronized DataSourceLocator getInstance() throws NamingException{
    return ( locator != null ) ? locator : (locator = new DataSourceLocator());
  }

  /**
   * 
   * @param jndi_name
   * @throws SQLException
   * @throws NamingException
   */
  public final Connection getConnection(String jndi_name)
    throws SQLException, NamingException {
    
    DataSource ds = (DataSource) dataSources.get(jndi_name);
    if ( ds == null ) {
       ds = locateDataSource(jndi_name); 
       log.info("*** DataSource Was NULL, Locating New DataSource ***");
    }
    return ds.getConnection();	
  }
  
  /**
   * 
   * @param jndi_name
   * @throws NamingException
   */
  private final synchronized DataSource locateDataSource(String jndi_name) throws NamingException {
    DataSource ds = (DataSource) dataSources.get(jndi_name);

    // Second check under the lock: another thread may have located this name while this one
    // waited, so each name is looked up at most once.
    if (ds == null) {
      ds = (DataSource) jndiContext.lookup("java:comp/env/" + jndi_name);
      Map newDataSources = new HashMap(dataSources);
      newDataSources.put(jndi_name, ds);
      dataSources = newDataSources;
    }
    return ds;

  }

  /**
   * 
   * @throws NamingException
   */
  private DataSourceLocator() throws NamingException {
    dataSources = new HashMap();
  }
  

}
