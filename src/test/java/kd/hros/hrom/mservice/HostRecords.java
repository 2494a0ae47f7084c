package kd.hros.hrom.mservice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The host's records that the tests put in place, and the host's log they read back. */
final class HostRecords {
    static final long ROOT_ORG = 1001L;
    static final long DEPT_ORG = 1002L;
    static final long TEAM_ORG = 1003L;
    static final long OTHER_ORG = 1004L;
    static final long COMPANY = 2001L;

    private HostRecords() {
    }

    /** A row of the entity with the given fields, not saved. */
    static DynamicObject row(String entityName, Object... fields) {
        DynamicObject row = new DynamicObject(entityName);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    static DynamicObject saved(String entityName, Object... fields) {
        DynamicObject row = row(entityName, fields);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /** The bill as the store holds it now. */
    static DynamicObject load(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle("hrom_proofapply",
                new QFilter("id", "=", bill.getPkValue()).toArray());
    }

    static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            collection.add(row);
        }
        return collection;
    }

    /** An org tree ROOT > DEPT > TEAM and ROOT > OTHER, and an employee assigned to TEAM. */
    static DynamicObject employee() {
        DynamicObject root = saved("haos_adminorghr", "id", ROOT_ORG);
        DynamicObject dept = saved("haos_adminorghr", "id", DEPT_ORG, "parentorg", root);
        DynamicObject team = saved("haos_adminorghr", "id", TEAM_ORG, "parentorg", dept);
        saved("haos_adminorghr", "id", OTHER_ORG, "parentorg", root);
        saved("bos_billtype", "id", 2411652904621486080L);
        DynamicObject assignment = saved("hrpi_assignment", "id", 3001L, "adminorg", team,
                "company", row("bos_org", "id", COMPANY), "position", row("hbpm_positionhr", "id", 3101L),
                "org", row("bos_org", "id", 2002L), "peremail", "li.lei@example.com", "entrydate", "2024-03-01");
        return saved("hrpi_employee", "id", 4001L, "assignment", assignment);
    }

    /** The host's log lines written while the action runs. */
    static String log(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
