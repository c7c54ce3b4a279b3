/*
 * Runs ShibbolethFilter end to end: each test builds a fresh filter, initialises it through a
 * mocked FilterConfig that names a properties file, and makes a mocked request return a chosen
 * object as its sign-in attribute. Outcomes are read back from the mocked chain and response, and
 * from the database at jdbc.db_url, which the tests query directly. configWith writes altered
 * copies of the properties file so that one setting can be changed or dropped. The database must
 * be reachable and shibfilter.properties must be in the working directory.
 */
package es.galvifen.shib.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import es.galvifen.papi.assertion.Assertion;
import es.galvifen.papi.config.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

/**
 * Runs ShibbolethFilter with shibfilter.properties against the MariaDB of schema.sql.
 */
public class ShibbolethFilterTest {

    private static final String CONFIG = "shibfilter.properties";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final HttpServletResponse response = mock(HttpServletResponse.class);

    private final FilterChain chain = mock(FilterChain.class);

    @Test
    public void signedInRequestStoresEachValueUnderNewId() throws Exception {
        Config config = new Config(CONFIG);
        // The expected Ttl is now plus poa.lcook_timeout; the loop below accepts any stored Ttl
        // within 10000 ms of it on either side.
        long ttl = System.currentTimeMillis() + Long.parseLong(config.getProperty("poa.lcook_timeout"));
        Assertion assertion = alice();
        assertion.getAttributes().put("role", new HashSet<Object>(Arrays.asList("staff", "member")));
        doFilter(CONFIG, assertion);

        ArgumentCaptor<HttpServletRequest> passed = ArgumentCaptor.forClass(HttpServletRequest.class);
        verify(chain).doFilter(passed.capture(), any());
        HttpServletRequest wrapped = passed.getValue();
        // UUID.fromString throws unless the remote user parses as a UUID, so this round trip also
        // checks the id's form before it is used in the query.
        String userId = UUID.fromString(wrapped.getRemoteUser()).toString();
        assertEquals("PAPIv1", wrapped.getAuthType());
        List<String> rows = new ArrayList<String>();
        try (Connection conn = DriverManager.getConnection(config.getProperty("jdbc.db_url"))) {
            // Sorting by Value gives alice, member, staff, which fixes the order of the expected
            // list below.
            PreparedStatement select = conn.prepareStatement(
                    "SELECT Name, Value, Ttl FROM attributes WHERE UserID=? ORDER BY Value");
            select.setString(1, userId);
            ResultSet result = select.executeQuery();
            while (result.next()) {
                rows.add(result.getString(1) + "=" + result.getString(2));
                assertTrue(Math.abs(result.getLong(3) - ttl) < 10000);
            }
        }
        // The two-valued role set must yield two rows under the same new id, one per value, beside
        // the uid row.
        assertEquals(Arrays.asList("uid=alice", "role=member", "role=staff"), rows);
    }

    @Test
    public void expiredRowsArePurged() throws Exception {
        // A random id keeps this row apart from rows left by other tests or runs.
        String expiredId = UUID.randomUUID().toString();
        try (Connection conn = DriverManager.getConnection(new Config(CONFIG).getProperty("jdbc.db_url"))) {
            PreparedStatement insert = conn.prepareStatement("INSERT INTO attributes VALUES (?,?,?,?)");
            insert.setString(1, expiredId);
            insert.setString(2, "uid");
            insert.setString(3, "bob");
            // A Ttl one minute in the past marks the row as expired.
            insert.setLong(4, System.currentTimeMillis() - 60000);
            insert.executeUpdate();
            // Handling an unrelated signed-in request must be enough to purge the expired row, so
            // its count drops to 0.
            doFilter(CONFIG, alice());
            PreparedStatement count = conn.prepareStatement("SELECT COUNT(*) FROM attributes WHERE UserID=?");
            count.setString(1, expiredId);
            ResultSet result = count.executeQuery();
            result.next();
            assertEquals(0, result.getInt(1));
        }
    }

    @Test(expected = ServletException.class)
    public void failedInsertClosesItsConnection() throws Exception {
        Assertion assertion = alice();
        // The name is "name" left-padded with spaces to 256 characters, a name the test expects
        // the insert to reject; it reuses alice's uid value set.
        assertion.getAttributes().put(String.format("%256s", "name"), assertion.getAttributes().get("uid"));
        try {
            doFilter(CONFIG, assertion);
        } finally {
            // The finally block runs the connection check before the expected ServletException
            // leaves the test; a count of 1 means only this checking connection is open.
            try (Connection conn = DriverManager.getConnection(new Config(CONFIG).getProperty("jdbc.db_url"))) {
                ResultSet open = conn.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST");
                open.next();
                assertEquals(1, open.getInt(1));
            }
        }
    }

    @Test
    public void requestWithoutAssertionIsForbidden() throws Exception {
        // A request attribute that is not an Assertion must be refused with 403 and the configured
        // message.
        doFilter(CONFIG, "not an assertion");
        verify(response).sendError(403, new Config(CONFIG).getProperty("papifilter.reject_message"));
        // With no attribute and no reject message configured, the 403 must carry no message.
        doFilter(configWith("papifilter.reject_message", null), null);
        verify(response).sendError(403);
        // In neither case may the request reach the chain.
        verify(chain, never()).doFilter(any(), any());
    }

    @Test(expected = ServletException.class)
    public void nonNumericTimeoutFailsTheRequest() throws Exception {
        // An unparsable timeout must make doFilter throw rather than pass the request on.
        doFilter(configWith("poa.lcook_timeout", "an hour"), alice());
    }

    @Test
    public void initFailsOnMissingConfigOrDriver() throws Exception {
        // The first file does not exist; the second names a driver class that cannot be loaded;
        // init must throw for both.
        for (String file : new String[] {"no-such.properties", configWith("jdbc.db_driver", "no.Driver")}) {
            try {
                new ShibbolethFilter().init(filterConfig(file));
                fail("in service with " + file);
            } catch (ServletException expected) {
                // the filter stays out of service
            }
        }
    }

    private static Assertion alice() {
        Map<String, Set<Object>> attributes = new HashMap<String, Set<Object>>();
        attributes.put("uid", new HashSet<Object>(Arrays.asList("alice")));
        return new Assertion(attributes);
    }

    private void doFilter(String configFile, Object assertion) throws Exception {
        ShibbolethFilter filter = new ShibbolethFilter();
        filter.init(filterConfig(configFile));
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Only this attribute name is stubbed, so any other getAttribute call returns the mock's
        // default null.
        when(request.getAttribute(new Config(configFile).getProperty("papifilter.lcook_name"))).thenReturn(assertion);
        filter.doFilter(request, response, chain);
    }

    private FilterConfig filterConfig(String configFile) {
        FilterConfig filterConfig = mock(FilterConfig.class);
        // The filter finds its properties file through this init parameter.
        when(filterConfig.getInitParameter(ShibbolethFilter.SHIBFILTER_CONFIG_FILE)).thenReturn(configFile);
        return filterConfig;
    }

    /** A copy of shibfilter.properties with key set to value, or left out when value is null. */
    private String configWith(String key, String value) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get(CONFIG))) {
            // Drops the line that sets key, so the appended line is the only setting for it.
            if (!line.startsWith(key + "=")) {
                lines.add(line);
            }
        }
        if (value != null) {
            lines.add(key + "=" + value);
        }
        // newFile makes a uniquely named file that the rule deletes after the test.
        File file = folder.newFile();
        Files.write(file.toPath(), lines);
        return file.getPath();
    }
}
