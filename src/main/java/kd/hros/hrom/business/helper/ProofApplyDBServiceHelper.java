/*
 * Offers static query shortcuts over BusinessDataServiceHelper for proof applications. queryOne
 * and query pass the entity, field list and filters straight through, and three lookups are built
 * on them: a bill type by id, the sign company of an employee's assignment, and the enabled
 * receive locations of an administrative org.
 */
package kd.hros.hrom.business.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProofApplyDBServiceHelper {
    /**
     * 查询单个对象
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
    }

    /**
     * 查询对象数组
     */
    public static DynamicObject[] query(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    /**
     * 根据ID查询单据类型
     */
    public static DynamicObject getBillTypeById(long billTypeId) {
        return queryOne("bos_billtype", "id,number,name", new QFilter("id", "=", billTypeId).toArray());
    }

    /**
     * 获取员工任职所在的盖章公司
     */
    public static DynamicObject getEmployeeSignCompany(DynamicObject employee) {
        // Reads assignment.id from the employee row, so that link must already be loaded. An
        // assignment that is not found yields null instead of an error.
        DynamicObject assignment = queryOne("hrpi_assignment", "company",
                new QFilter("id", "=", employee.getLong("assignment.id")).toArray());
        return assignment == null ? null : assignment.getDynamicObject("company");
    }

    /**
     * 匹配行政组织的已启用领取地点
     */
    public static List<DynamicObject> matchReceiveLoc(long adminOrgId) {
        // Both filters must hold, so a location whose enable is not "1" is left out. Arrays.asList
        // gives a fixed size list, so callers cannot add or remove entries.
        return Arrays.asList(query("hrom_receiveloc", "id,adminorg",
                new QFilter[]{new QFilter("adminorg.id", "=", adminOrgId), new QFilter("enable", "=", "1")}));
    }
}
