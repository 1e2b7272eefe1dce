package jp.co.selsaro.android.magicnumber;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
