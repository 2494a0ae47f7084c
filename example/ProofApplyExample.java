/*
 * Runs the proof application services end to end against host records it saves itself. It seeds an
 * org tree (1001 > 1002 > 1003), an employee assigned to org 1003, bill types, a proof type, two
 * template plans, a receive location, an activity and a second bill that is already signing. One
 * new bill is then created, and its id is passed in turn through the sign message, the company
 * sign callback, the button view and a submit operation. Every step reloads the bill from the
 * store before printing it. The sign message has to come before companySignNotify, because the
 * callback finds the bill by the signnum it reads back.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hros.hrom.mservice.ProofApplyNewService;
import kd.hros.hrom.mservice.ProofDocSignConsumerService;
import kd.hros.hrom.mservice.ProofIssueNotificationService;
import kd.hros.hrom.mservice.ShareService;

/** Does the host platform's part: puts its records in place, creates each service and calls it. */
public class ProofApplyExample {
    /**
     * Fields come as alternating name and value pairs. An odd count fails on fields[i + 1] with an
     * index error, and a name that is not a String fails the cast. The row is saved before it is
     * returned, so later loads and queries can find it.
     */
    private static DynamicObject saved(String entityName, Object... fields) {
        DynamicObject row = new DynamicObject(entityName);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Wraps one saved entry row in a collection for a plan's entryentity. With whetherJunior true
     * the plan also reaches orgs below the given one, as the template matching test checks.
     */
    private static DynamicObjectCollection entry(DynamicObject org, boolean whetherJunior) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(saved("hrom_prooftemplateplan_entry", "hradminorg", org, "whetherjunior", whetherJunior));
        return entries;
    }

    /**
     * Reads the bill again from the store by id, so each print shows what the services saved and
     * not the row that newProofApply handed back.
     */
    private static DynamicObject load(Object billId) {
        return BusinessDataServiceHelper.loadSingle("hrom_proofapply", new QFilter("id", "=", billId).toArray());
    }

    private static void print(String job, Object result, DynamicObject bill) {
        System.out.println(job + " -> " + result);
        System.out.printf("    bill %s: issuingform=%s prooftemplate=%s signnum=%s enterprisesignstatus=%s"
                        + " noticeclaimstatus=%s signfailreason=%s%n", bill.get("billno"), bill.get("issuingform"),
                bill.get("prooftemplate.id"), bill.get("signnum"), bill.get("enterprisesignstatus"),
                bill.get("noticeclaimstatus"), bill.get("signfailreason"));
    }

    public static void main(String[] args) {
        // This user stays the context user until step 3, where companySignNotify switches it to
        // the cached signer.
        RequestContext.getOrCreate().setUserId("100001");

        DynamicObject root = saved("haos_adminorghr", "id", 1001L, "name", "集团");
        DynamicObject dept = saved("haos_adminorghr", "id", 1002L, "name", "人力资源部", "parentorg", root);
        DynamicObject team = saved("haos_adminorghr", "id", 1003L, "name", "招聘组", "parentorg", dept);
        DynamicObject assignment = saved("hrpi_assignment", "id", 3001L, "adminorg", team,
                "company", saved("bos_org", "id", 2001L, "name", "华东公司"),
                "position", saved("hbpm_positionhr", "id", 3101L, "name", "招聘专员"),
                "org", saved("bos_org", "id", 2002L, "name", "人力资源业务组织"),
                "peremail", "li.lei@example.com", "entrydate", "2024-03-01");
        DynamicObject employee = saved("hrpi_employee", "id", 4001L, "name", "李雷", "assignment", assignment);
        saved("bos_billtype", "id", 2411652904621486080L, "name", "在职证明");
        saved("bos_billtype", "id", 2411652939341937664L, "name", "实习证明");
        DynamicObject proofType = saved("hrom_prooftype", "id", 5001L, "name", "在职证明");
        // Plan 6001 is enabled for forms "0,1" and has autosign and autoeproof on. Its entry sits
        // on org 1002 with juniors, so it covers the employee's org 1003.
        saved("hrom_prooftemplateplan", "id", 6001L, "prooftype", proofType, "enable", "1",
                "issuingform", "0,1", "autosign", true, "autoeproof", true, "entryentity", entry(dept, true));
        // The same proof type offers only form "1" here. Its entry on org 1002 has no juniors, so
        // it does not reach org 1003.
        saved("hrom_prooftemplateplan", "id", 6002L, "prooftype", proofType, "enable", "1",
                "issuingform", "1", "autosign", false, "entryentity", entry(dept, false));
        // An enabled receive location on the employee's org, which a paper form bill can pick up.
        saved("hrom_receiveloc", "id", 7001L, "adminorg", team, "enable", "1");
        // Activity 8001 is the instanceId that the step 2 message links to the new bill.
        saved("hrcs_activityins", "id", 8001L);
        // A separate bill already carrying contract number HT-2026-0002. Step 4's failure callback
        // finds it by that signnum.
        saved("hrom_proofapply", "id", 9002L, "billno", "ZM-2026-0002", "issuingform", "0",
                "signnum", "HT-2026-0002", "enterprisesignstatus", "0");

        Map<String, Object> data = new HashMap<>();
        data.put("prooftype", 5001L);
        data.put("employee", employee);
        // Only prooftype and employee are given. Company, hire date and contact email are filled
        // from the employee's assignment, as step 1 prints.
        DynamicObject bill = new ProofApplyNewService().newProofApply(data);
        Object billId = bill.getPkValue();
        print("1. newProofApply", "company " + bill.get("certificateissuecompany.id") + ", hiredate "
                + bill.get("hiredate") + ", email " + bill.get("contactemail"), load(billId));

        // The body is JSON text built by hand, with instanceId naming the seeded activity and
        // bizBillId naming the new bill.
        String message = "{\"instanceId\":8001,\"bizBillId\":" + billId + "}";
        String signResult = new ProofDocSignConsumerService().proofSignMessage(Collections.singletonMap("body", message));
        print("2. proofSignMessage", signResult, load(billId));

        // Caches the signer under COMPANY_SIGN_ plus the bill id. companySignNotify makes that
        // user the context user, which is why step 3 prints 100002.
        HRAppCache.get("hrom").put("COMPANY_SIGN_" + billId, "100002");
        // signnum is read from a fresh load because it was set while step 2's message was handled.
        new ProofIssueNotificationService().companySignNotify(load(billId).getString("signnum"));
        print("3. companySignNotify", "context user " + RequestContext.getOrCreate().getUserId(), load(billId));

        Map<String, Object> failInfo = new HashMap<>();
        failInfo.put("contractNo", "HT-2026-0002");
        failInfo.put("failReason", "印章已过期");
        new ProofIssueNotificationService().companySignFailNotify(failInfo);
        // The failed bill is 9002, not the new one, so it is reloaded by its own id.
        print("4. companySignFailNotify", "done", load(9002L));

        Map<String, Object> params = new HashMap<>();
        // activityId carries the bill id itself. Both keys must be non-null, or the result reports
        // failure.
        params.put("activityId", billId);
        params.put("activityNumber", "ZMSQ-01");
        print("5. getButtonViewByActivityId", new ShareService().getButtonViewByActivityId(params), load(billId));

        // invokeOperation finds the view by this page id in the current session, so the view has
        // to be registered first.
        SessionManager.getCurrent().putView("page-proofapply", new FormView("hrom_proofapply", load(billId)));
        print("6. invokeOperation", new ShareService().invokeOperation("page-proofapply", "submit",
                OperateOption.create()), load(billId));
    }
}
