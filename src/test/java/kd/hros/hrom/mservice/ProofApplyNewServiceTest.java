/*
 * Tests bill creation by ProofApplyNewService against the org tree and employee from HostRecords.
 * Each test saves its own plans or bills, calls newProofApply and reloads the result. The tests
 * cover fields filled from the assignment, plan matching by org with and without juniors, receive
 * location choice for the paper form, the internship start date, and an existing bill keeping its
 * number and status. Auto signing is detected in the host log captured from standard error.
 */
package kd.hros.hrom.mservice;

import static kd.hros.hrom.mservice.HostRecords.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class ProofApplyNewServiceTest {
    /**
     * JUnit builds a new instance for each test method by default, so every test seeds the org
     * tree and employee again.
     */
    private final DynamicObject employee = employee();

    /**
     * Saves an enabled plan for the proof type. Its entries decide which orgs the plan serves.
     */
    private static DynamicObject template(long proofTypeId, String issuingForm, boolean autoSign,
                                          DynamicObject... entries) {
        return saved("hrom_prooftemplateplan", "prooftype", row("hrom_prooftype", "id", proofTypeId),
                "enable", "1", "issuingform", issuingForm, "autosign", autoSign, "entryentity", rows(entries));
    }

    private static DynamicObject entry(long orgId, boolean whetherJunior) {
        return row("hrom_prooftemplateplan_entry", "hradminorg", row("haos_adminorghr", "id", orgId),
                "whetherjunior", whetherJunior);
    }

    /**
     * Reloads after creating, so assertions see the stored state and not the returned row.
     */
    private static DynamicObject apply(Map<String, Object> data) {
        return load(new ProofApplyNewService().newProofApply(data));
    }

    private DynamicObject apply(long proofTypeId) {
        Map<String, Object> data = new HashMap<>();
        data.put("prooftype", proofTypeId);
        data.put("employee", employee);
        return apply(data);
    }

    @Test
    void newProofApplyFillsEmployeeMatchesTemplateAndStartsAutoSign() {
        saved("hrom_prooftype", "id", 5001L);
        DynamicObject template = template(5001L, "0,1", true, entry(DEPT_ORG, true));
        DynamicObject[] bill = new DynamicObject[1];
        // The one-slot array lets the lambda hand the bill out, because captured locals must be
        // effectively final. log() collects what is written while the lambda runs.
        String log = log(() -> bill[0] = apply(5001L));

        assertEquals(5001L, bill[0].getLong("prooftype.id"));
        assertEquals("C", bill[0].getString("billstatus"));
        assertFalse(bill[0].getString("billno").isEmpty());
        assertEquals(COMPANY, bill[0].getLong("certificateissuecompany.id"));
        assertEquals(TEAM_ORG, bill[0].getLong("adminorg"));
        assertEquals("li.lei@example.com", bill[0].get("contactemail"));
        assertEquals("2024-03-01", bill[0].get("hiredate"));
        assertEquals(template.getPkValue(), bill[0].get("prooftemplate.id"));
        // The plan offers "0,1", yet the bill is expected to take only "0".
        assertEquals("0", bill[0].getString("issuingform"));
        // autosign on the plan shows up in the log as a corporate_sign_b operation on this bill.
        assertTrue(log.contains("operation corporate_sign_b on hrom_proofapply [" + bill[0].getPkValue() + "]"));
    }

    @Test
    void templateMatchesExactOrgOrRootWithJuniorsOnly() {
        // 5101 sits exactly on the team org. 5102 sits on the root with juniors, so the team below
        // it matches. 5103 has the dept without juniors and the OTHER branch with juniors, and
        // neither covers the team.
        template(5101L, "0", false, entry(TEAM_ORG, false));
        template(5102L, "0", false, entry(ROOT_ORG, true));
        template(5103L, "0", false, entry(DEPT_ORG, false), entry(OTHER_ORG, true));

        assertEquals("0", apply(5101L).getString("issuingform"));
        assertEquals("0", apply(5102L).getString("issuingform"));
        DynamicObject unmatched = apply(5103L);
        assertNull(unmatched.get("prooftemplate"));
        // With no plan matched the issuing form is null, and getString turns that into "".
        assertEquals("", unmatched.getString("issuingform"));
    }

    @Test
    void paperFormGetsEnabledReceiveLocationAndNoAutoSign() {
        DynamicObject team = row("haos_adminorghr", "id", TEAM_ORG);
        // A disabled location on the team must not be picked, so the first bill gets no location.
        saved("hrom_receiveloc", "adminorg", team, "enable", "0");
        template(5201L, "1", false, entry(TEAM_ORG, false));
        DynamicObject withoutLocation = apply(5201L);
        assertEquals("0", withoutLocation.getString("receivemethod"));
        assertNull(withoutLocation.get("receivelocation"));

        DynamicObject location = saved("hrom_receiveloc", "adminorg", team, "enable", "1");
        DynamicObject[] bill = new DynamicObject[1];
        String log = log(() -> bill[0] = apply(5201L));

        assertEquals("1", bill[0].getString("issuingform"));
        assertEquals("0", bill[0].getString("receivemethod"));
        // Exactly one copy to issue is expected for the paper form.
        assertEquals(1, bill[0].get("issuequantity"));
        assertEquals(location.getPkValue(), bill[0].get("receivelocation.id"));
        // Plan 5201 has autosign false, so no sign operation is logged.
        assertFalse(log.contains("corporate_sign_b"));
    }

    @Test
    void internshipBillGetsInternshipStartDate() {
        Map<String, Object> data = new HashMap<>();
        data.put("employee", employee);
        // No prooftype is given. This bill type moves the assignment's entry date into
        // internshipstartdate, and hiredate stays empty.
        data.put("billtype", row("bos_billtype", "id", 2411652939341937664L));
        DynamicObject bill = apply(data);

        assertEquals("2024-03-01", bill.get("internshipstartdate"));
        assertNull(bill.get("hiredate"));
    }

    @Test
    void existingBillKeepsItsNumberAndStatus() {
        // Passing this saved bill's id in the data makes newProofApply update it instead of
        // creating a new one.
        DynamicObject existing = saved("hrom_proofapply", "billno", "ZM-0001", "processingstatus", "3");
        Map<String, Object> data = new HashMap<>();
        data.put("id", existing.getPkValue());
        data.put("remark", "changed");
        DynamicObject bill = apply(data);

        assertEquals("ZM-0001", bill.getString("billno"));
        assertEquals("3", bill.getString("processingstatus"));
        // Only the given field changes, while billno and processingstatus keep their saved values.
        assertEquals("changed", bill.getString("remark"));
    }
}
