// Thin class under an outside name: the error of d.a_2 when a .plist does not parse.
package d;

public class e extends Exception {
    public e(Throwable cause) {
        super(cause);
    }
}
