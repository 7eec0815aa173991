package fi.foodie.Foodie;

/** The build's flavour, as the library module's BuildConfig gives it: this build's target is foodie.config.TargetConfig.build_target. */
public final class BuildConfig {
    public static final String FLAVOR = "ee_release";
}
