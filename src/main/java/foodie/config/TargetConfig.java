package foodie.config;

/**
 * AppConfig loads config_class and prepends namespace to the names of dynamically loaded classes.
 */
public class TargetConfig {
	public static final String build_target = "ee_release";
	// use this when building for release
	public static final String config_class = "konto.config.ReleaseConfig";
	// use this when building for release
	public static final String namespace = "konto.";
}
