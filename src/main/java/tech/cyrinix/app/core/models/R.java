package tech.cyrinix.app.core.models;

public final class R {
    private R() {}
}
