/* Stand-in for the host platform's admin org service, over the stored haos_adminorghr rows. */
package kd.sdk.hr.haos.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HAOSServiceHelper {
    private static DynamicObject[] orgs() {
        return BusinessDataServiceHelper.load("haos_adminorghr", "id,parentorg", new QFilter[0]);
    }

    /** The org without a parent, as {id}; null when there is none. */
    public static Map<String, Object> queryRootByStructId(Long structId, Object date) {
        for (DynamicObject org : orgs()) {
            if (org.getDynamicObject("parentorg") == null) {
                return Collections.singletonMap("id", org.getPkValue());
            }
        }
        return null;
    }

    /** Every org below the given ones, as {orgid, parentid}. */
    public static List<Map<String, Object>> querySubOrgToList(List<Long> orgIds, Object date, Object options) {
        DynamicObject[] orgs = orgs();
        List<Map<String, Object>> subOrgs = new ArrayList<>();
        List<Long> parents = new ArrayList<>(orgIds);
        for (int i = 0; i < parents.size(); i++) {
            for (DynamicObject org : orgs) {
                if (org.getLong("parentorg.id") == parents.get(i) && !parents.contains(org.getLong("id"))) {
                    parents.add(org.getLong("id"));
                    Map<String, Object> subOrg = new HashMap<>();
                    subOrg.put("orgid", org.getLong("id"));
                    subOrg.put("parentid", parents.get(i));
                    subOrgs.add(subOrg);
                }
            }
        }
        return subOrgs;
    }
}
