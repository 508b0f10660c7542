package tech.cyrinix.app.core.playback;

public final class R {
    private R() {}
}
