package tech.cyrinix.app.core.network;

public final class R {
    private R() {}
}
