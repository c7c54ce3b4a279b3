package es.galvifen.shib.filter;

import es.galvifen.papi.assertion.Assertion;
import es.galvifen.papi.config.Config;
import es.galvifen.papi.exception.PAPIException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This is a simple Filter for Tomcat. It reads the user's attributes from an Assertion
 * stored as a request attribute and stores them in an underlying relational database.
 * Also sets the remoteUser attribute, as if Basic Auth was used.
 * 
 * 
 */
public class ShibbolethFilter implements Filter {

    private static Logger log = Logger.getLogger(ShibbolethFilter.class);

    public static final String SHIBFILTER_CONFIG_FILE = "configfile";

    public static final String JDBC_DBDRIVER = "jdbc.db_driver";

    public static final String JDBC_URL = "jdbc.db_url";

    // PROPERTIES

    /**
     * FilterConfig object
     */
    private FilterConfig filterConfig;

    /**
     * Config object
     */
    private Config config;

    /**
     * Init method of the module
     * 
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        log.info("Initializing the ShibbolethFilter");
        this.filterConfig = filterConfig;
        try {
            config = new Config(this.filterConfig.getInitParameter(SHIBFILTER_CONFIG_FILE));
            initJDBC();
        } catch (PAPIException e) {
            log.error("Exception message", e);
            // A ServletException from init keeps the container from putting the filter into
            // service.
            throw new ServletException(e);
        }
    }

    /**
     * Load database driver.
     * 
     * @throws ServletException
     *             If the driver cannot be loaded.
     */
    private void initJDBC() throws ServletException {
        String dbDriver = config.getProperty(JDBC_DBDRIVER);
        try {
            // Loading the class lets DriverManager find the driver later by URL. Any failure,
            // including a missing property, stops filter initialisation.
            Class.forName(dbDriver).newInstance();
        } catch(Exception e) {
            throw new ServletException("Error loading database driver: " + dbDriver, e);
        }
    }

    /**
     * Adds attributes to the DB.
     * 
     * @param username
     * @param pair
     * @throws PAPIException
     */
    private void addToDB(String username, String[] pair) throws PAPIException {
        String dbURL = config.getProperty(JDBC_URL);
        String lcookttl = config.getProperty("poa.lcook_timeout");
        Connection conn = null;
        try {
            // A missing or non-numeric poa.lcook_timeout throws NumberFormatException here, and
            // the catch below turns it into a PAPIException.
            long ttl = Long.parseLong(lcookttl);
            // The expiry is the current time in milliseconds plus the configured timeout, taken
            // as-is. For example, a timeout of 3600000 stores a value one hour past now in
            // milliseconds.
            long timestamp = System.currentTimeMillis() + ttl;
            conn = DriverManager.getConnection(dbURL);
            conn.setReadOnly(false);
            Statement stm = conn.createStatement();
            // Expired rows are purged on every insert before the new row is added, so the table is
            // trimmed on each request instead of by a separate job.
            String deleteQuery = "DELETE FROM attributes WHERE Ttl<(UNIX_TIMESTAMP(CURRENT_TIMESTAMP)*1000)";
            stm.executeUpdate(deleteQuery);
            String query = "INSERT INTO attributes VALUES (?,?,?,?)";
            PreparedStatement insert = conn.prepareStatement(query);
            insert.setString(1, username);
            insert.setString(2, pair[0]);
            insert.setString(3, pair[1]);
            insert.setLong(4, timestamp);
            insert.executeUpdate();
            insert.close();
            stm.close();
            conn.close();
        } catch (Exception e) {
            throw new PAPIException("Unable to save attributes", e);
        } finally {
            // Closing the connection also closes its statements when one of them failed.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                // the first error is the one reported
            }
        }
    }

    /**
     * The heart of the Filter. Gets the assertion from the request, stores the attributes in
     * a relational database and sets the remoteUser attribute.
     * 
     * @param request
     * @param response
     * @param chain
     */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // The name of the request attribute holding the assertion comes from configuration, not
        // from the cookie itself.
        Object data = httpRequest.getAttribute(config.getProperty("papifilter.lcook_name"));
        // The instanceof test alone already rejects null; any attribute that is not an Assertion
        // is also refused.
        if (data != null && data instanceof Assertion) {
            Assertion userData = (Assertion) data;
            try {
                String userID = processLCook(userData);
                log.debug("UserID: " + userID);
                Wrapper wrapper = new Wrapper(httpRequest, userID);
                // Later filters and servlets see the generated UUID as getRemoteUser(), which is
                // the key to its rows in the attributes table.
                chain.doFilter(wrapper, response);     
            } catch (PAPIException e) {
                log.error(e);
                throw new ServletException(e);
            }
        } else {
            log.error("No lcook cookie available");
            // The chain is not called, so the request ends here with a 403 response.
            forbiddenAccess(httpResponse);
        }
    }

    /**
     * What to do in forbidden access. Just sends
     * a 403 error and a configured message
     *
     * @param httpResponse current response
     * @throws java.io.IOException in case of fatal error in Filter
     */
    private void forbiddenAccess(HttpServletResponse httpResponse) throws IOException {
        log.debug("Access forbidden");
        String msgError = config.getProperty("papifilter.reject_message");
        // When no reject message is configured, the container's default 403 page is sent.
        if (msgError == null) {
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, msgError);
        }
    }

    /**
     * Processes the lcook assertion. Generates a random user id and stores
     * every attribute value of the assertion in the database under that id.
     *
     * @param assertion User-info
     * @return User Name
     * @throws PAPIException if the attributes cannot be saved
     */
    private String processLCook(Assertion assertion) throws PAPIException {
        /* Generate UUID */
        UUID uuid = UUID.randomUUID();

        /* Add attrs to the database */
        Map<String, Set<Object>> attrs = assertion.getAttributes();
        Iterator<String> it = attrs.keySet().iterator();
        while(it.hasNext()) {
            final String nameAttr = it.next();
            Set<Object> data = attrs.get(nameAttr);
            Iterator<Object> it2 = data.iterator();
            while(it2.hasNext()) {
                Object value = it2.next();
                // Each attribute value becomes its own row, and addToDB opens a new connection for
                // every row. If one insert fails, the rows already written stay in the table and
                // the request fails with a ServletException.
                addToDB(uuid.toString(), new String[]{nameAttr, value.toString()});
            }
        }
        // A new random UUID is made for every request, so the same user gets a different id, and a
        // new set of rows, each time.
        return uuid.toString();
    }

    /**
     * Destroy method of the filter. Will set filterConfig and config to null
     * 
     */
    public void destroy() {
        filterConfig = null;
        config = null;
    }

    /**
     * HttpServletRequest Wrapper. Does nothing, but sets different
     * values for RemoteUser and AuthType (for a fake auth)
     * 
     */
    class Wrapper extends HttpServletRequestWrapper {
        String userId;

        public Wrapper(HttpServletRequest req, String userid) {
            super(req);
            userId = userid;
        }

        public String getAuthType() {
            // This fixed value lets downstream code tell these requests apart from other
            // authentication types.
            return "PAPIv1";
        }

        public String getRemoteUser() {
            return userId;
        }
    }
}
