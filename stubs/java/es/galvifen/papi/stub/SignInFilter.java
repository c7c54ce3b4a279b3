package es.galvifen.papi.stub;

import es.galvifen.papi.assertion.Assertion;
import es.galvifen.papi.config.Config;
import es.galvifen.papi.exception.PAPIException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Stand-in for the sign-in filter that runs before ShibbolethFilter. A real one checks the
 * user's sign-in cookie; this one takes the request's parameters as the user's attributes.
 */
public class SignInFilter implements Filter {

    private String attributeName;

    /**
     * Reads papifilter.lcook_name from the file named by init-param configfile.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            attributeName = new Config(filterConfig.getInitParameter("configfile"))
                    .getProperty("papifilter.lcook_name");
        } catch (PAPIException e) {
            throw new ServletException(e);
        }
    }

    /**
     * Stores an Assertion of the request's parameters, when it has any.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Map<String, Set<Object>> attributes = new HashMap<String, Set<Object>>();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            attributes.put(parameter.getKey(), new HashSet<Object>(Arrays.asList((Object[]) parameter.getValue())));
        }
        if (!attributes.isEmpty()) {
            request.setAttribute(attributeName, new Assertion(attributes));
        }
        chain.doFilter(request, response);
    }

    /**
     * Nothing to release.
     */
    public void destroy() {
    }
}
