/*
 * Reports errors that the game catches and goes on from.
 */

/**
 * One static method; the game has no other error channel.
 */
final class ErrorLog {
    /** Prints where the error happened and the exception. */
    static void report(Exception e, String where) {
        System.out.println(new StringBuffer().append(where).append(": ").append(e).toString());
    }
}
