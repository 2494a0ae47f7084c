/* Stand-in for the host platform's entity type: the entity name and the properties a row holds. */
package kd.bos.dataentity.metadata;

import java.util.List;
import java.util.stream.Collectors;

public class DataEntityType {
    private final String name;
    private final List<DataEntityProperty> properties;

    public DataEntityType(String name, List<String> propertyNames) {
        this.name = name;
        this.properties = propertyNames.stream().map(DataEntityProperty::new).collect(Collectors.toList());
    }

    public String getName() {
        return name;
    }

    public List<DataEntityProperty> getProperties() {
        return properties;
    }
}
