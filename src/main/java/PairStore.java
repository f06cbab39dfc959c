/*
 * Keeps key-value pairs in insertion order as single strings of the form key|value in one vector,
 * allowing repeated keys. Reads split each string at its first |, so a value may itself contain |
 * while the key ends at the first one.
 */
import java.util.Vector;

/***
 * Класс, моделирующий хранилище произвольных однотипных пар "ключ-значение"
 ***/
public final class PairStore {

    private Vector items = new Vector();

    /***
     * Возвращает все значения по ключу
     ***/
    public final String[] valuesOf(String key) {
        Vector vals = new Vector();
        for (int i = 0; i < items.size(); i++) {
            String s = (String)items.elementAt(i);
            int d = s.indexOf("|");
            // For stored color|red, the split gives key color and value red.
            if (key.equals(s.substring(0, d))) {
                vals.addElement(s.substring(d + 1));
            }
        }
        if (vals.size() > 0) {
            String[] result = new String[vals.size()];
            vals.copyInto(result);
            return result;
        }
        else {
            // No match yields null, not an empty array.
            return null;
        }
    }

    /***
     * Возвращает первый ключ в хранилище
     ***/
    public final String firstKey() {
        if (items.size() > 0) {
            String s = (String)items.elementAt(0);
            int d = s.indexOf("|");
            return s.substring(0, d);
        }
        else {
            return null;
        }
    }
    /***
     * Добавляет пару - "ключ-значение"
     ***/
    public final void add(String key, String value) {
        items.addElement(key + "|" + value);
    }

    /***
     * Удаляет все значения ключа
     ***/
    public final void removeKey(String key) {
        for (int i = 0; i < items.size(); i++) {
            String s = (String)items.elementAt(i);
            if (s.startsWith(key + "|")) {
                items.removeElementAt(i);
                items.trimToSize();
                // Set to -1 so the loop increment restarts the scan at 0, since removal shifts
                // later items down.
                i = -1;
            }
        }
    }

    public final int size() {
        return items.size();
    }
}
