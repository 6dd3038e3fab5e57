package evsavan.youmeng;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
