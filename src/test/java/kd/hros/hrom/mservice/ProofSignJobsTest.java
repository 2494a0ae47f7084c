/*
 * Tests three signing jobs on proof bills: the sign message consumer, the company sign success
 * callback and the failure callback. Each test saves plan and bill rows directly, drives a service
 * with a message or a contract number, then reloads the bill. It also reads the captured host log
 * to see which operations and workflow calls ran. signing() sends a sign message first, because
 * both callbacks find bills by the signnum that the message assigns.
 */
package kd.hros.hrom.mservice;

import static kd.hros.hrom.mservice.HostRecords.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

class ProofSignJobsTest {
    /**
     * Shared by all instances in the JVM, so each saved bill gets a distinct number such as ZM-1,
     * then ZM-2.
     */
    private static final AtomicLong BILLNO = new AtomicLong();

    /**
     * The plan carries only autosign and autoeproof. company may be null to build a bill without
     * an issuing company.
     */
    private static DynamicObject bill(String issuingForm, boolean autoEProof, Object company) {
        DynamicObject template = saved("hrom_prooftemplateplan", "autosign", true, "autoeproof", autoEProof);
        return saved("hrom_proofapply", "billno", "ZM-" + BILLNO.incrementAndGet(), "issuingform", issuingForm,
                "prooftemplate", template, "certificateissuecompany", company);
    }

    /**
     * Builds the body by hand, for example {"instanceId":8001,"bizBillId":42} for bill id 42.
     */
    private static String signMessage(long activityId, Object billId) {
        Map<String, Object> message = Collections.singletonMap("body",
                "{\"instanceId\":" + activityId + ",\"bizBillId\":" + billId + "}");
        return new ProofDocSignConsumerService().proofSignMessage(message);
    }

    /** An electronic bill that the e-signature platform is signing. */
    private static DynamicObject signing(boolean autoEProof) {
        // Electronic form "0" with a company, so the message really starts signing and gives the
        // bill a signnum.
        DynamicObject bill = bill("0", autoEProof, row("bos_org", "id", COMPANY));
        signMessage(8001L, bill.getPkValue());
        return load(bill);
    }

    @Test
    void signMessageLinksActivityStartsSigningAndAutoSigns() {
        // Seeds activity 8001 so that the bill's activityins link can be checked.
        saved("hrcs_activityins", "id", 8001L);
        DynamicObject bill = bill("0,1", false, row("bos_org", "id", COMPANY));
        String[] result = new String[1];
        String log = log(() -> result[0] = signMessage(8001L, bill.getPkValue()));
        DynamicObject saved = load(bill);

        assertEquals("success", result[0]);
        // After the message the status is "0". The success and failure callbacks later change it
        // to "1" or "2".
        assertEquals("0", saved.getString("enterprisesignstatus"));
        assertEquals(8001L, saved.getLong("activityins.id"));
        assertNotNull(saved.get("enterprisesigndate"));
        // The workflow task is bound with activity id, bill id and bill number, in that order.
        assertTrue(log.contains("updateTaskBindBillInfo with [8001, " + bill.getPkValue() + ", " + bill.get("billno")));
        assertFalse(saved.getString("signnum").isEmpty());
        assertTrue(log.contains("operation corporate_sign_b on hrom_proofapply [" + bill.getPkValue() + "]"));
    }

    @Test
    void signMessageSkipsPaperFormsUnknownBillsAndRefusedSigning() {
        DynamicObject paper = bill("1", false, row("bos_org", "id", COMPANY));
        String log = log(() -> assertEquals("success", signMessage(8001L, paper.getPkValue())));
        // A paper form bill is acknowledged with success, but it gets no contract number and no
        // sign operation.
        assertEquals("", load(paper).getString("signnum"));
        assertFalse(log.contains("corporate_sign_b"));

        // An id that no bill has yields null instead of success.
        assertNull(signMessage(8001L, 999L));

        // Without an issuing company signing is not started, yet the message still returns
        // success.
        DynamicObject noCompany = bill("0", false, null);
        assertEquals("success", signMessage(8001L, noCompany.getPkValue()));
        assertEquals("", load(noCompany).getString("signnum"));
    }

    @Test
    void companySignNotifyConsentsSendsCertificateAndClosesTask() {
        DynamicObject bill = signing(true);
        // resignprocinstid 9001 is the id that batchConsentTask is expected to receive.
        bill.set("resignprocinstid", 9001L);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // A cached signer for this bill. The callback makes it the context user, which is checked
        // at the end.
        HRAppCache.get("hrom").put("COMPANY_SIGN_" + bill.getPkValue(), "100002");
        String log = log(() -> new ProofIssueNotificationService().companySignNotify(bill.getString("signnum")));
        DynamicObject saved = load(bill);

        // Success sets status "1" and noticeclaimstatus "0". With autoeproof on, the e-certificate
        // is also sent and the task is consented.
        assertEquals("1", saved.getString("enterprisesignstatus"));
        assertEquals("0", saved.getString("noticeclaimstatus"));
        assertTrue(log.contains("operation consent on hrom_proofapply [" + bill.getPkValue() + "]"));
        assertTrue(log.contains("operation send_e_certificate_b on hrom_proofapply [" + bill.getPkValue() + "]"));
        assertTrue(log.contains("batchConsentTask with [[9001], ]"));
        assertEquals("100002", RequestContext.getOrCreate().getUserId());
    }

    @Test
    void companySignNotifyTakesModifierAndSkipsWhatTheTemplateDoesNotAsk() {
        DynamicObject bill = signing(false);
        // With no cached signer, the modifier's id becomes the context user.
        bill.set("modifier", row("bos_user", "id", 100003L));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        String log = log(() -> new ProofIssueNotificationService().companySignNotify(bill.getString("signnum")));

        assertEquals("1", load(bill).getString("enterprisesignstatus"));
        assertEquals("100003", RequestContext.getOrCreate().getUserId());
        // With autoeproof off and no resignprocinstid, neither the e-certificate nor task consent
        // runs.
        assertFalse(log.contains("send_e_certificate_b"));
        assertFalse(log.contains("batchConsentTask"));
    }

    @Test
    void companySignNotifyOfUnknownContract() {
        // A contract that no bill carries is ignored without an exception.
        assertDoesNotThrow(() -> new ProofIssueNotificationService().companySignNotify("HT-UNKNOWN"));
        DynamicObject bill = bill("0", false, null);
        // A bill holding a contract number for which signing was never started makes the callback
        // throw, and its status stays empty.
        bill.set("signnum", "HT-NOT-STARTED");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertThrows(KDBizException.class,
                () -> new ProofIssueNotificationService().companySignNotify("HT-NOT-STARTED"));
        assertEquals("", load(bill).getString("enterprisesignstatus"));
    }

    @Test
    void companySignFailNotifyMarksBillFailed() {
        DynamicObject bill = signing(false);
        Map<String, Object> failInfo = new HashMap<>();
        failInfo.put("contractNo", bill.getString("signnum"));
        failInfo.put("failReason", "印章已过期");
        // failInfo carries the contract number used to find the bill and the reason to store on
        // it.
        new ProofIssueNotificationService().companySignFailNotify(failInfo);
        DynamicObject saved = load(bill);

        assertEquals("2", saved.getString("enterprisesignstatus"));
        assertEquals("印章已过期", saved.getString("signfailreason"));
    }

    @Test
    void companySignFailNotifyNeedsAKnownContractNumber() {
        ProofIssueNotificationService service = new ProofIssueNotificationService();
        // A map without contractNo and a number that no bill carries each throw, with plain text
        // messages.
        KDBizException missing = assertThrows(KDBizException.class,
                () -> service.companySignFailNotify(new HashMap<>()));
        assertEquals("contractNo is null", missing.getMessage());
        KDBizException unknown = assertThrows(KDBizException.class,
                () -> service.companySignFailNotify(Collections.singletonMap("contractNo", "HT-UNKNOWN")));
        assertEquals("signBill not exists", unknown.getMessage());
    }
}
