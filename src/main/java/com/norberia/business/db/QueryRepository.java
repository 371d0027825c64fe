package com.norberia.business.db;

import com.norberia.business.util.StringUtils;
import com.norberia.business.util.xml.XMLWrapper;
import com.norberia.business.util.xml.XMLWrapperException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/** Loads the query sources into a hashmap and pulls queries by nodeName. */
class QueryRepository {
    private String querysource;
    private HashMap querybank;
    private String dbType;

    public String getQuerysource() {
        return querysource;
    }

    public void setQuerysource(String querysource) {
        this.querysource = querysource;
    }

    public void loadQuerySource() {
        try {
            // Load the querysource into a wrapper.
            XMLWrapper queries = new XMLWrapper(new File(querysource));

            // Get a list of all the queries.
            List nodes = queries.getNodeList("/queries", "name");

            // Iterate over the query nodes.
            Iterator itr = nodes.iterator();
            while (itr.hasNext()) {
                Element queryelement = (Element) itr.next();
                // TODO: make sure the query name is not empty //
                String queryname = queryelement.getAttribute("name").getValue();
                String querystring = "";
                List children = queryelement.getChildren();
                // A dialect child named by dbType wins. Without one, or with an empty one, the
                // element's own trimmed text is used. A later node with the same name replaces an
                // earlier one.
                if (children != null && !children.isEmpty()) {
                    // Get the dialect child text if it has been set //
                    querystring =
                            queryelement.getChildTextTrim(getDbType());
                    if (StringUtils.isEmpty(querystring)) {
                        // This is the Base version of the query //
                        querystring = queryelement.getTextTrim();
                    }
                } else {
                    // This is the Base version of the query //
                    querystring = queryelement.getTextTrim();
                }

                // Put it into the bank.
                querybank.put(queryname, querystring);
            }
        } catch (XMLWrapperException e) {
            // Any load failure, including one from the constructor, reaches callers as an
            // unchecked exception.
            throw new RuntimeException("Failed to load querysource: " + e.toString());
        }
    }

    public HashMap getQueryBank() {
        return querybank;
    }

    public String getQuery(String queryname) throws Query.QueryException {
        // An unknown name raises a RuntimeException.
        if (!getQueryBank().containsKey(queryname)) {
            throw new RuntimeException("Query '" + queryname + "' not found.");
        }
        return(String)getQueryBank().get(queryname);
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    private final void initQueryBank() {
        querybank =new HashMap();
    }

    /**
     * The order matters: the bank must exist before loading or put fails, and dbType must be set
     * first because loading picks the dialect child by it.
     */
    public QueryRepository(String querysource, String dbType) {
        initQueryBank();
        setDbType(dbType);
        setQuerysource(querysource);
        loadQuerySource();
    }
}
