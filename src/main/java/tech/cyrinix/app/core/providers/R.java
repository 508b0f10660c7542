package tech.cyrinix.app.core.providers;

public final class R {
    private R() {}
}
