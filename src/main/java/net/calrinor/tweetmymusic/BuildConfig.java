package net.calrinor.tweetmymusic;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
