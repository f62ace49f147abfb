/**
 * A log writer that writes messages to the standard output.
 */
public class Log {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private Log() {
    }

    /**
     * Prints the class name and message on two lines, without a stack trace.
     */
    public static void error(Exception exception) {
        System.out.println(exception.getClass().getName());
        System.out.println(exception.getMessage());
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /**
     * The source's class name and a tab come before the message.
     */
    public static void trace(Object source, String message) {
        System.out.println(new StringBuffer().append(source.getClass().getName()).append("\t").append(message).toString());
    }
}
