package app.soldalin.roomscan;

public final class R {
    private R() {}
}
