package es.galvifen.papi.assertion;

import java.util.Map;
import java.util.Set;

/**
 * The signed-in user's attributes, each name with its set of values.
 */
public class Assertion {

    private final Map<String, Set<Object>> attributes;

    /**
     * Creates the assertion for the given attributes.
     */
    public Assertion(Map<String, Set<Object>> attributes) {
        // The map is kept as given, not copied, so later puts through getAttributes change this
        // assertion.
        this.attributes = attributes;
    }

    /**
     * Returns the attributes, each name with its set of values.
     */
    public Map<String, Set<Object>> getAttributes() {
        return attributes;
    }
}
