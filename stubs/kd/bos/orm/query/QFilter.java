/* Stand-in for the host platform's query filter: "=" on a dotted property, values compared as text. */
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        if (!"=".equals(compare)) {
            throw new UnsupportedOperationException(compare);
        }
        this.property = property;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        return String.valueOf(row.get(property)).equals(String.valueOf(value));
    }
}
