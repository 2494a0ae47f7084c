/*
 * Stand-in for the host platform's assignment card service, over the stored hrpi_assignment rows:
 * each plain field by its name, each referenced row's id as <name>_id.
 */
package kd.sdk.hr.hrpi.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRPIAssignmentServiceHelper {
    public static Map<Long, Map<String, Object>> queryCardFields(Collection<Long> assignmentIds) {
        Map<Long, Map<String, Object>> cards = new HashMap<>();
        for (Long assignmentId : assignmentIds) {
            DynamicObject assignment = BusinessDataServiceHelper.loadSingle("hrpi_assignment",
                    new QFilter("id", "=", assignmentId).toArray());
            if (assignment == null) {
                continue;
            }
            Map<String, Object> card = new HashMap<>();
            for (DataEntityProperty property : assignment.getDataEntityType().getProperties()) {
                Object value = assignment.get(property.getName());
                if (value instanceof DynamicObject) {
                    card.put(property.getName() + "_id", ((DynamicObject) value).getPkValue());
                } else {
                    card.put(property.getName(), value);
                }
            }
            cards.put(assignmentId, card);
        }
        return cards;
    }
}
