/*
 * Orders ZipEntry objects by name with String.compareTo, so ordering is by character code: "Ch10"
 * sorts before "Ch2".
 */
package za.co.lannelor.util.helper;

import java.util.Comparator;
import java.util.zip.ZipEntry;

public class NameComparator implements Comparator
{
    @Override
    public int compare(Object o1, Object o2)
    {
        return compare((ZipEntry)o1, (ZipEntry)o2);
    }

    public int compare(ZipEntry obj1, ZipEntry obj2)
    {
        String name1 = obj1.getName();
        String name2 = obj2.getName();

        return (name1.compareTo(name2));
    }
}
