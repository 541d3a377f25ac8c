package pl.obnoria.util;

/**
 * Basic app configuration.
 */
public class ConstantsConfig {

    /**
     * Compile-time flag shared across the app; set to true, so any check against it takes the
     * debug branch.
     */
    public static final boolean DEBUG = true;

}
