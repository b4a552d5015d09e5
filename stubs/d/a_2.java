// Thin class under an outside name: reads a .plist into Java maps and lists, hands on to
// plist.PlistReader.
package d;

import plist.PlistException;
import plist.PlistReader;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class a_2 {
    public static Map<String, Object> a(File file) throws e, IOException {
        try {
            return PlistReader.parse(file);
        } catch (PlistException ex) {
            throw new e(ex.getCause());
        }
    }
}
