// Thin class under an outside name: reads a .plist into Java maps and lists, hands on to dd-plist.
package plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

public class PlistReader {
    /** Dicts become HashMap, arrays ArrayList, integers Integer, reals Double, strings String. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parse(File file) throws PlistException, IOException {
        try {
            return (Map<String, Object>) toJava(PropertyListParser.parse(file));
        } catch (PropertyListFormatException | ParseException | ParserConfigurationException | SAXException e) {
            throw new PlistException(e);
        }
    }

    private static Object toJava(NSObject object) {
        if (object instanceof NSDictionary) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet())
                map.put(entry.getKey(), toJava(entry.getValue()));
            return map;
        }
        if (object instanceof NSArray) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (NSObject item : ((NSArray) object).getArray())
                list.add(toJava(item));
            return list;
        }
        return object.toJavaObject();
    }
}
