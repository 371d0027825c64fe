/*
 * Wraps one JDBC connection, opened either from a driver class and URL or through the JNDI data
 * source locator, and runs SQL on it with parameters bound from DataObject values. Both
 * constructors try up to ten times, one second apart, to open the connection, and every query and
 * update method then reaches it through getConnection. Prepared statements come from
 * initStatement, which binds each DataObject at its 1-based position. Update methods close their
 * statement, while getResults hands back a ResultSet whose statement closes with it. One static
 * QueryRepository is shared by all instances and is built by the first constructor to run.
 */
package com.norberia.business.db;

import com.norberia.business.util.StringUtils;
import com.norberia.business.util.SystemProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBConnection {
	/**
	 * Static, so every instance shares it; it is built once from the querysource and dbType of the
	 * first constructor call, and later values for the repository are ignored.
	 */
	private static QueryRepository queryrepository = null;
	public Log log = null;
	/**
	 * Set by the constructors' retry loop and, on the driver route, also by getSpecifiedConnection
	 * itself.
	 */
	private Connection conn = null;
	private String driver;
	private String url;
	private String dbType;
	
	public Connection getConnection() throws DataSourceLocatorException {
		try {
			// A closed connection is only logged, not reopened, and is still returned, so the
			// caller's next JDBC call is what fails.
			if ( conn.isClosed() )
				log.warn("******** WARNING TRYING TO USE A CLOSED CNONECTION!");
		}
		catch ( Exception e) {
			// Any failure of the check, including a connection that was never set, leaves as an
			// unchecked exception.
			throw new RuntimeException(e);
		}
		
		return conn;
	}
	
	public String getQuerysource() {
		if ( getQueries() != null ) 
			return getQueries().getQuerysource();
		else
			return null;
	}
	
	public boolean isClosed(){
		try {
			return conn.isClosed();
		}
		catch ( Exception e) {
			log.error(e);
			// An error during the check is logged and the connection is reported as open.
			return false;
		}
	}
	
	public void close() {
		try {
            // Only an open connection is closed; a second close is logged and never reaches the
            // driver.
            if ( !conn.isClosed() )
			    conn.close();
            else
                log.info("Attempted to close an already closed connection.");
		}
		catch ( Exception e) {
			throw new RuntimeException("Error closing connection - " + e ); 
		}
	}
	
	public QueryRepository getQueries() {
		return queryrepository;
	}

	public String getQuery(String query) throws Query.QueryException {
		return getQueries().getQuery(query);	
	}

	private final Connection getJNDIConnection() throws DataSourceLocatorException {
		Connection newconn;
		
        try {
         // Each call gets a new connection from the data source named by the configured JNDI name;
         // the locator caches the DataSource, not the connection.
         newconn = DataSourceLocator.getInstance().getConnection(SystemProperties.getJndiName());
     	}
        catch (NamingException ne) {
        	log.error("Error Getting JNDI Name", ne);
        	throw new DataSourceLocatorException("Error Getting JNDI Name", ne);
        }
        catch (SQLException se) {
        	log.error("Error Getting Database Connection", se);
        	throw new DataSourceLocatorException("Error Getting Database Connection", se);
        }
        catch (Exception e) {
        	log.error("Database is Not Available", e);
        	throw new DataSourceLocatorException("Database is Not Available", e);
        }
		
		return newconn;
	}
	
	private final Connection getSpecifiedConnection() throws DataSourceLocatorException {
        try {
            // Loading and instantiating the driver class registers it with DriverManager before
            // the URL is resolved.
            Class.forName(driver).newInstance();
            // Assigns the field directly, so a failed attempt leaves the previous value in place.
            conn = DriverManager.getConnection(url);
        }
        catch (Exception err) {
           // Any failure, including a missing driver class, becomes DataSourceLocatorException
           // carrying the driver, the URL and the error text.
           throw new DataSourceLocatorException("Could not create connection from specific parameters: driver - " 
				+ driver + " url - " + url + ": " + err);
        }
		return conn;
	}
	
	public boolean execute(String statementstring) throws DataSourceLocatorException, SQLException {
		log.debug(statementstring + ';');
		// Try-with-resources closes the statement after it runs. The result is the JDBC flag,
		// which is true when the statement produced a result set.
		try (PreparedStatement statement = getConnection().prepareStatement(statementstring)) {
			return statement.execute();
		}
	}
	
    public void executeUpdate(String statementstring, ArrayList argumentlist) throws DataSourceLocatorException, SQLException {
        log.debug(statementstring + ';');
        // Every list element must be a DataObject; they are bound in list order to parameters 1,
        // 2, and so on.
        try (PreparedStatement statement = initStatement(statementstring, argumentlist)) {
            if ( statement != null )
                statement.execute();
        }
    }
    
    /**
     * The generated key is read on the same connection after the update, because both MySQL's
     * last_insert_id() and PostgreSQL's currval are per session. The MySQL check runs first. If
     * dbType matches neither database, the update still runs and only then does the method throw.
     * For MySQL, sequenceId is not used.
     */
    public int executeUpdateAndGetSequenceId(String statementstring, ArrayList argumentlist, String sequenceId) throws DataSourceLocatorException, SQLException {    
    	executeUpdate(statementstring, argumentlist);
        if ( isMysql() )
        	return getLastInsertID();
        else if ( isPostGres() )
        	return getLastInsertID(sequenceId);
        else
        	throw new RuntimeException("Unsupported datasource!");
    }
	
    /**
     * Same flow as the list variant; each array element must be a DataObject.
     */
    public int executeUpdateAndGetSequenceId(String statementstring, Object[] argumentlist, String sequenceId) throws DataSourceLocatorException, SQLException {
    	executeUpdate(statementstring, argumentlist);
        if ( isMysql() )
        	return getLastInsertID();
        else if ( isPostGres() )
        	return getLastInsertID(sequenceId);
        else
        	throw new RuntimeException("Unsupported datasource!");
    }
    
    public void executeUpdate(String statementstring, Object[] argumentlist) throws DataSourceLocatorException, SQLException {
        log.debug(statementstring + ';');
		// Casting happens before any statement is prepared, so an argument that is not a
		// DataObject fails with ClassCastException and nothing runs.
		DataObject[] doObjects = convertObjectArrayToDataObjectArray(argumentlist);
        try (PreparedStatement statement = initStatement(statementstring, doObjects)) {
            if ( statement != null )
                statement.execute();
        }
    }
    
    /**
     * For mysql.
     */
    private final int getLastInsertID() {
        // Stays -1 when the query returns no rows; if there are several rows, the last one's value
        // wins.
        int id = -1;	
        
    	// Closing this result set also closes its statement, through the closeOnCompletion call in
    	// getResults.
    	try (ResultSet rs = getResults("select last_insert_id()")) {
            while ( rs.next() ) 
                id = rs.getInt(1);
    	}
    	catch (Exception e) {
    		// SQL failures are rethrown unchecked, so callers of executeUpdateAndGetSequenceId see
    		// a RuntimeException here rather than an SQLException.
    		throw new RuntimeException(e);
    	}
    	
    	return id;
    }
    
    /**
     * For postgres.
     * @param sequenceId
     */
    private final int getLastInsertID(String sequenceId) {
        int id = -1;	
        
    	// currval needs the sequence's name and fails unless nextval has been called on that
    	// sequence earlier in this session.
    	try (ResultSet rs = getResults("select currval('" + sequenceId +"')" )) {
            while ( rs.next() ) 
                id = rs.getInt(1);
    	}
    	catch (Exception e) {
    		throw new RuntimeException(e);
    	}
    	
    	return id;
    }
    
    /**
     * Binds element i at parameter i + 1 because JDBC parameters are 1-based. For example,
     * [DataInteger(5), DataTimeStamp(t)] leads to setInt(1, 5) and then setTimestamp(2, t). Each
     * DataObject picks its own setter and its own SQL NULL type.
     */
    private final PreparedStatement initStatement(PreparedStatement statement, DataObject[] dataArray) throws SQLException {
        DataObject doObj = null;
        
    	// An empty array binds nothing, so SQL without placeholders works; a null element fails
    	// with NullPointerException.
    	for (int index = 0; index < dataArray.length; index++) {
    		doObj = dataArray[index];
    		doObj.setData((index + 1), statement);
    	}
    	
    	return statement;
    }

	private final PreparedStatement initStatement(String statementstring, DataObject[] dataArray) throws DataSourceLocatorException, SQLException {

		// Prepared on the shared connection; the returned statement belongs to the caller, who
		// must close it.
		PreparedStatement statement = getConnection().prepareStatement(statementstring);
        return initStatement(statement, dataArray);
	}
	
	/**
	 * Returns pre-compiled sql statement.
	 * @param statementstring
	 * @param argumentlist
	 * @throws DataSourceLocatorException
	 * @throws SQLException
	 */
	private final PreparedStatement initStatement(String statementstring, ArrayList argumentlist) throws DataSourceLocatorException, SQLException {
		PreparedStatement statement = getConnection().prepareStatement(statementstring);
		DataObject[] dataArray = new DataObject[argumentlist.size()];
		// Copying into a typed array throws ArrayStoreException if any element is not a
		// DataObject.
		argumentlist.toArray(dataArray);
        return initStatement(statement, dataArray);
	}
	
	
	/**
	 * The caller must close the returned ResultSet; closeOnCompletion then closes the statement as
	 * well.
	 */
	public ResultSet getResults(String statementstring, ArrayList argumentlist) throws DataSourceLocatorException, SQLException {
        log.debug(statementstring + ';');
		ResultSet resultset = null;
        PreparedStatement statement = initStatement(statementstring, argumentlist);
        if ( statement != null ) {
            statement.closeOnCompletion(); // closed with the result set
		    resultset = statement.executeQuery();
        }
        
		return resultset;
	}

	/**
	 * Same as the list variant, with the array elements cast one by one to DataObject.
	 */
	public ResultSet getResults(String statementstring, Object[] argumentlist) throws DataSourceLocatorException, SQLException {
		log.debug(statementstring + ';');
		ResultSet resultset = null;
		DataObject[] dataObjArray = convertObjectArrayToDataObjectArray(argumentlist);
		
		PreparedStatement statement = initStatement(statementstring, dataObjArray);
		if ( statement != null ) {
		    statement.closeOnCompletion(); // closed with the result set
		    resultset = statement.executeQuery();
		}
        
		return resultset;
	}

	private final DataObject[] convertObjectArrayToDataObjectArray(Object[] argumentlist) {
		DataObject[] dataObjArray = new DataObject[argumentlist.length];
		for ( int i = 0; i < argumentlist.length; i++)
			dataObjArray[i] = (DataObject)argumentlist[i];
		return dataObjArray;
	}

	public ResultSet getResults(StringBuffer statementstring, Object[] argumentlist) throws DataSourceLocatorException, SQLException {
			return getResults(statementstring.toString(), argumentlist);
	}
	
	public ResultSet getResults(String statementstring, Object dataObject) throws DataSourceLocatorException, SQLException {
		// Wraps the single argument in a one-element array, so it binds to parameter 1.
		return getResults(statementstring, new DataObject[] { (DataObject)dataObject });
	}
	
	public ResultSet getResults(String statementstring) throws DataSourceLocatorException, SQLException {
		
		// The statement is rejected before the connection is touched whenever StringUtils.isEmpty
		// reports it empty.
		if ( StringUtils.isEmpty(statementstring))
			throw new RuntimeException("Null statement string passed.");
		
		log.debug(statementstring + ';');
		
		// A plain Statement runs the SQL exactly as given, with no parameters bound.
		Statement st = getConnection().createStatement();
		st.closeOnCompletion(); // closed with the result set
		return st.executeQuery(statementstring);
	}

	public ResultSet getResults(StringBuffer statementstring) throws DataSourceLocatorException, SQLException {
		return getResults(statementstring.toString());
	}
	
	/**
	 * Turning auto-commit off starts manual transactions on this connection, which commit or
	 * rollback end. Failures become a RuntimeException carrying only the error's text.
	 */
	public void setAutoCommitOff(){
		try {
			getConnection().setAutoCommit(false);			
		}
		catch ( Exception e) {
			throw new RuntimeException("Error setting autocommit off - " + e ); 
		}
		
	}
	
	public void setAutoCommitOn(){
		try {
			getConnection().setAutoCommit(true);			
		}
		catch ( Exception e) {
			throw new RuntimeException("Error setting autocommit on - " + e ); 
		}
	}
	
	/**
	 * Unlike the other transaction methods, commit passes checked exceptions through to the
	 * caller.
	 */
	public void commit() throws Exception {
        log.debug("Commit called.");
		getConnection().commit();
	}
	
	public boolean isAutoCommit() {
		try {
			return getConnection().getAutoCommit();
		}
		catch ( Exception e) {
			throw new RuntimeException("Error getting autocommit status on - " + e ); 
		}
	}
	
	public void rollback() {
		try {
            log.debug("Rollback called.");
			getConnection().rollback();
		}
		catch ( Exception e) {
			throw new RuntimeException("Error rolling back - " + e ); 
		}
	}
	
	public boolean isMysql() {
		boolean result = false;
		// A case-insensitive substring test, so "MySQL5" and "mysql" both match.
		if ( this.dbType.toUpperCase().indexOf("MYSQL") != -1)
			result = true;
		
		return result;
	}
	
	public boolean isPostGres() {
		boolean result = false;
		// Same substring rule: "postgresql" and "PostGres" both match.
		if ( this.dbType.toUpperCase().indexOf("POSTGRES") != -1 )
			result = true;
		
		return result;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String string) {
		dbType = string;
	}
	

	private final void init() {
		// Runs first in each constructor, so the logger exists before the retry loop uses it, and
		// conn starts null.
		log = LogFactory.getLog(this.getClass());
		conn = null;
	}

	/**
	 * @param driver
	 * @param url
	 * @param querysource
	 * @param dbType
	 * @throws DataSourceLocatorException
	 */
	public DBConnection(String driver, String url, String querysource, String dbType) throws DataSourceLocatorException {
		init();
        this.dbType = dbType;
		this.driver = driver;
		this.url = url;
		
		if ( queryrepository == null )
		    queryrepository = new QueryRepository(querysource, dbType);
        
		// retry up to maxTries times before giving up
		boolean isInvalidConnection = true;
		int tries = 0;
		int maxTries = 10;
        try {
            // conn has just been nulled by init, so this is true and the loop always runs at least
            // once.
            isInvalidConnection = conn == null || conn.isClosed();
    		
            while ( isInvalidConnection && tries < maxTries) {
                try {
                    // A failed attempt leaves conn unchanged. Only the failure on the tenth
                    // attempt (tries == 9) is rethrown; earlier failures just lead to another try.
                    conn = getSpecifiedConnection();
                } catch (DataSourceLocatorException e) {
                    if (tries == maxTries - 1)
                        throw e;
                }
                // A connection that opens but reports itself closed also counts as a failure and
                // is retried.
                isInvalidConnection = conn == null || conn.isClosed();
                tries += 1;
                if ( isInvalidConnection) {
                    log.info("Invalid DB connection encountered at " + tries + " tries. Trying again...");
                    // The pause comes after every failed attempt except an exception on the last
                    // one, so a full run of failures waits at least nine seconds.
                    Thread.sleep(1000);
                }
            }
            
            // Reached when the tenth attempt returned without an exception but the connection is
            // still unusable.
            if ( isInvalidConnection ) 
                throw new DataSourceLocatorException("Failed to get DB connection after " + tries + " tries.");
                
        }
        catch (Exception e) {
            // Every failure leaves the constructor as a RuntimeException wrapping it, including
            // the DataSourceLocatorException raised above and an interrupted sleep.
            throw new RuntimeException(e);
        }
        
	}

    /**
     * 
     * @param querysource
     * @param dbType
     * @throws DataSourceLocatorException
     */
	public DBConnection(String querysource, String dbType) throws DataSourceLocatorException {
		init();
        this.dbType = dbType;
		if ( queryrepository == null )
		    queryrepository = new QueryRepository(querysource, dbType);
        
        // retry up to maxTries times before giving up
        boolean isInvalidConnection = true;
        int tries = 0;
        int maxTries = 10;
        try {
            isInvalidConnection = conn == null || conn.isClosed();
            
            while ( isInvalidConnection && tries < maxTries) {
                try {
                    // Follows the same retry rules as the driver constructor, but each attempt
                    // asks the JNDI locator; driver and url stay null.
                    conn = getJNDIConnection();
                } catch (DataSourceLocatorException e) {
                    if (tries == maxTries - 1)
                        throw e;
                }
                isInvalidConnection = conn == null || conn.isClosed();
                tries += 1;
                if ( isInvalidConnection) {
                    log.info("Invalid DB connection encountered at " + tries + " tries. Trying again...");
                    Thread.sleep(1000);
                }
            }
            
            if ( isInvalidConnection ) 
                throw new DataSourceLocatorException("Failed to get DB connection after " + tries + " tries.");
                
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

}
