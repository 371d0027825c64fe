/*
 * Holds connection settings and builds a new DBConnection on every getConnection call, through
 * JNDI or through a driver class and URL depending on which constructor was used. Nothing is
 * pooled here, so each call may wait through the DBConnection retry loop, and the caller owns the
 * result.
 */
package com.norberia.business.db;

import com.norberia.business.util.SystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBConnectionManager {
	private String connectordriver;
	private String connectorurl;
	private String querysource;
	private String dbType;
	public Log log = null;
	/**
	 * Set only by the constructors: false for the driver and URL constructor, true for the other
	 * two.
	 */
	boolean useJNDI;
	
	public DBConnection getConnection() throws DataSourceLocatorException {
		if ( useJNDI ) 
			return new DBConnection(querysource, dbType);
		else
			return new DBConnection(connectordriver, connectorurl, querysource, dbType);
	}
	
    public String getConnectorDriver() {
       return connectordriver; 
    }
    
    public String getConnectorUrl() {
        return connectorurl;
    }
    
    public String getQuerySource() {
        return this.querysource;
    }
	
	private final void init() {
		log = LogFactory.getLog(this.getClass());
	}

	/**
	 * @param connectordriver
	 * @param connectorurl
	 * @param querysource
	 * @param dbType
	 */
	public DBConnectionManager(String connectordriver, String connectorurl, String querysource, String dbType) {
		init();
		this.querysource = querysource;
		this.connectordriver = connectordriver;
		this.connectorurl = connectorurl;
		useJNDI = false;
		this.dbType = dbType;
	}
	
	public DBConnectionManager(String querysource, String dbType) {
		init();
		this.querysource = querysource;
		useJNDI = true;
		this.dbType = dbType;
	}
	
	/**
	 * Uses JNDI with the database type from SystemProperties; querysource stays null.
	 */
	public DBConnectionManager() {
		init();
        useJNDI = true;
        dbType = SystemProperties.getDbType();
	}
}
