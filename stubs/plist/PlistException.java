// Thin class under an outside name: the error of PlistReader when a .plist does not parse.
package plist;

public class PlistException extends Exception {
    public PlistException(Throwable cause) {
        super(cause);
    }
}
