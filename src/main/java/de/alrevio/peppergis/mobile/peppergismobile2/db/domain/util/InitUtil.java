/*
 * Builds a table's column names and types from a domain class by reflection. Each declared static
 * String field carrying DataType is read as a column name paired with its annotated type. The
 * names are sorted, and an id column of type INTEGER is put in front.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain.util;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.ralsarix.util.datatypes.Tupel;

public final class InitUtil {

    private InitUtil() { }

    public static Tupel<String[], String[]> getColumnsAndType(Class<? extends AbstractDo> classToInspect) {
        Field[] fields = classToInspect.getDeclaredFields();
        List<Tupel<String, String>> columns = new LinkedList<>();

        for (Field f : fields) {
            try {
                DataType annotation = f.getAnnotation(DataType.class);
                // Instance fields make get(null) throw NullPointerException, and fields without
                // the annotation make annotation.type() throw it; the catch below skips both.
                String value = (String)f.get(null);
                columns.add(new Tupel<>(value, annotation.type()));
            } catch (NullPointerException e) {
                // ignore
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        columns.sort(new Comparator<Tupel<String, String>>() {
            @Override
            public int compare(Tupel<String, String> o1, Tupel<String, String> o2) {
                int result = o1.getElement1().compareTo(o2.getElement1());

                // Two fields naming the same column make the whole sort fail with an exception.
                if (result == 0) {
                    throw new RuntimeException();
                }
                return result;
            }
        });

        // One extra slot for id, e.g. fields naming b and a give columns {id, a, b}.
        String[] retColumns = new String[columns.size() + 1];
        String[] retType = new String[columns.size() + 1];

        retColumns[0] = "id";
        retType[0] = "INTEGER";

        int i = 1;

        for (Tupel<String,String> t : columns) {
            retColumns[i] = t.getElement1();
            retType[i] = t.getElement2();
            i++;
        }

        return new Tupel<>(retColumns, retType);
    }
}
