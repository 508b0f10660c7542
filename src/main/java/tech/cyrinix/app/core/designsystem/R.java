package tech.cyrinix.app.core.designsystem;

public final class R {
    private R() {}
}
