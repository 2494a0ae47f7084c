/* Stand-in for the host platform's common repository: a stored row by its primary key. */
package kd.sdk.hr.hom.business.internal.collect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HomCommonRepository {
    public static DynamicObject queryDynamicObjectByPk(String entityName, String selectFields, Object pk) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, new QFilter("id", "=", pk).toArray());
    }
}
