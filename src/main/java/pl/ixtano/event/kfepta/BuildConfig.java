package pl.ixtano.event.kfepta;

public final class BuildConfig {
    public static final boolean HAS_LANGUAGE_SELECTION = true;
    public static final boolean HAS_EULA = true;
}
