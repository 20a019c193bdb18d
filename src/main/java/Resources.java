import java.net.URL;

/**
 * Where the program's files come from: the applet's code base, or the working directory when it
 * runs on its own.
 */
public class Resources {
    /**
     * Null until it is set.
     */
    public static URL codeBase;
}
