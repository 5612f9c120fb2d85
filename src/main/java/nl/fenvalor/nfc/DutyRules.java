package nl.fenvalor.nfc;

/** The duty state machine and the freshness rule for car-screen commands. */
final class DutyRules {
    private DutyRules() {}

    /** Returns the phase after the action, or throws with a message for the driver when the action is not allowed now. */
    static String next(String phase, String action) {
        String next = switch (phase + "+" + action) {
            case "idle+duty_start", "ride+ride_end", "pause+pause_end" -> "duty";
            case "duty+ride_start" -> "ride";
            case "duty+pause_start" -> "pause";
            case "duty+duty_end" -> "idle";
            default -> null;
        };
        if (next == null) throw new IllegalStateException("Deze handeling past niet bij je huidige dienststatus.");
        return next;
    }

    /** A command is fresh when it was made for the current revision and has not expired. */
    static boolean fresh(long revision, long commandRevision, long expires, long now) {
        return commandRevision == revision && now < expires;
    }
}
