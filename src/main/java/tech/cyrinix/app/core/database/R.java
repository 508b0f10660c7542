package tech.cyrinix.app.core.database;

public final class R {
    private R() {}
}
