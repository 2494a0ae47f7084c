/*
 * Tests ShareService. invokeOperation runs an operation on a form view registered in the current
 * session and returns its OperationResult plus client actions. getButtonViewByActivityId treats
 * activityId as a bill id and returns a success flag with either a data map or a failure message.
 */
package kd.hros.hrom.mservice;

import static kd.hros.hrom.mservice.HostRecords.saved;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class ShareServiceTest {
    /**
     * Builds the two parameters the button view requires. Either can be null for the failure
     * cases.
     */
    private static Map<String, Object> params(Object activityId, Object activityNumber) {
        Map<String, Object> params = new HashMap<>();
        params.put("activityId", activityId);
        params.put("activityNumber", activityNumber);
        return params;
    }

    @Test
    void invokeOperationRunsOnOpenViewAndReturnsClientActions() {
        DynamicObject bill = saved("hrom_proofapply", "billno", "ZM-SHARE-1");
        // The view has to be registered under the page id before invoking, because the service
        // looks it up there.
        SessionManager.getCurrent().putView("page-1", new FormView("hrom_proofapply", bill));
        Map<String, Object> result = new ShareService().invokeOperation("page-1", "submit", OperateOption.create());

        assertTrue(((OperationResult) result.get("operationResult")).isSuccess());
        // A successful submit is expected to return exactly one client action.
        assertEquals(1, ((List<?>) result.get("acts")).size());
        // An unknown page gives an empty map, even when the option is null.
        assertEquals(Collections.emptyMap(), new ShareService().invokeOperation("page-unknown", "submit", null));
    }

    @Test
    void getButtonViewByActivityIdDescribesTheBill() {
        DynamicObject bill = saved("hrom_proofapply", "billno", "ZM-SHARE-2");
        // The bill's own primary key is passed as activityId.
        Map<String, Object> result = new ShareService().getButtonViewByActivityId(params(bill.getPkValue(), "A-1"));
        Map<?, ?> data = (Map<?, ?>) result.get("data");

        assertEquals(true, result.get("success"));
        assertEquals(bill.getPkValue(), data.get("activityId"));
        // A plain bill is expected to have no buttons and its entity name as showform.
        assertEquals(Collections.emptyList(), data.get("buttons"));
        assertEquals("hrom_proofapply", data.get("showform"));
    }

    @Test
    void getButtonViewByActivityIdFailsWithoutParameterOrBill() {
        // A null activityNumber alone is enough to fail, and data stays null.
        Map<String, Object> missing = new ShareService().getButtonViewByActivityId(params(1L, null));
        assertEquals(false, missing.get("success"));
        assertNull(missing.get("data"));
        assertEquals("activityId || activityNumber is null", missing.get("message"));

        // Id 999 matches no saved bill, so the not-found message is returned.
        Map<String, Object> unknown = new ShareService().getButtonViewByActivityId(params(999L, "A-1"));
        assertEquals(false, unknown.get("success"));
        assertEquals("签署活动在系统中不存在。", unknown.get("message"));
    }
}
