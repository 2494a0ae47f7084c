/*
 * Exposes two service calls. One looks up a live form view by page id in the current session, runs
 * a named operation on it, and returns the operation result together with the client actions the
 * view queued. The other checks that a proof-apply activity exists and returns a response map with
 * a success flag, data and, on failure, a message.
 */
package kd.hros.hrom.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hros.hrom.mservice.api.IShareService;
import kd.sdk.hr.hom.business.internal.collect.HomCommonRepository;

public class ShareService implements IShareService {
    @Override
    public Map<String, Object> invokeOperation(String pageId, String opkey, OperateOption operateOption) {
        Map<String, Object> resultMap = new HashMap<>(2);
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        // An unknown page id yields an immutable empty map rather than a map with null entries, so
        // callers must handle missing keys.
        if (formView == null) {
            return Collections.emptyMap();
        }
        OperationResult operationResult;
        // A null option selects the single-argument overload instead of passing null through.
        if (operateOption == null) {
            operationResult = formView.invokeOperation(opkey);
        } else {
            operationResult = formView.invokeOperation(opkey, operateOption);
        }
        // Defaults to an empty list for views that offer no IClientViewProxy service.
        List<Object> acts = new ArrayList<>(0);
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        if (clientViewProxy != null) {
            acts = clientViewProxy.getActionResult();
        }
        resultMap.put("operationResult", operationResult);
        resultMap.put("acts", acts);
        return resultMap;
    }

    @Override
    public Map<String, Object> getButtonViewByActivityId(Map<String, Object> params) {
        // activityId must arrive as a Long; an Integer would throw ClassCastException here,
        // outside the try block.
        Long activityId = (Long) params.get("activityId");
        Object activityNumber = params.get("activityNumber");
        // activityNumber is only checked for presence and is not used afterwards.
        if (HRObjectUtils.isEmpty(activityId) || HRObjectUtils.isEmpty(activityNumber)) {
            return buildResultFail("activityId || activityNumber is null");
        }
        // Only KDBizException is turned into a failure response; other exceptions propagate to the
        // caller.
        try {
            Map<String, Object> buttonViewInfoData = this.buildButtonViewInfo(activityId);
            return buildResultOk(buttonViewInfoData);
        } catch (KDBizException e) {
            return buildResultFail(e.getMessage());
        }
    }

    public Map<String, Object> buildButtonViewInfo(Long activityId) {
        // A missing hrom_proofapply record raises KDBizException, which getButtonViewByActivityId
        // reports as a failure with the localized message.
        DynamicObject proofApply = HomCommonRepository.queryDynamicObjectByPk("hrom_proofapply", "id", activityId);
        if (HRObjectUtils.isEmpty(proofApply)) {
            throw new KDBizException(ResManager.loadKDString("签署活动在系统中不存在。", "ShareService_0", "hros-hrom-mservice", new Object[0]));
        }
        // The button list is always empty in this code.
        List<Map<String, String>> buttons = new ArrayList<>();
        return this.buildResultData(activityId, buttons, "hrom_proofapply");
    }

    protected Map<String, Object> buildResultData(Long activityId, List<Map<String, String>> buttons, String showPage) {
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("activityId", activityId);
        dataMap.put("buttons", buttons);
        dataMap.put("showform", showPage);
        return dataMap;
    }

    /**
     * 构建返回成功对象
     *
     * @param dataMap 数据
     * @return 返回成功JSON对象
     */
    private Map<String, Object> buildResultOk(Map<String, Object> dataMap) {
        Map<String, Object> responseMap = new HashMap<>(2);
        responseMap.put("success", true);
        responseMap.put("data", dataMap);
        return responseMap;
    }

    /**
     * 构建返回失败对象
     *
     * @param failMsg 失败消息
     * @return 返回失败JSON对象
     */
    private Map<String, Object> buildResultFail(String failMsg) {
        Map<String, Object> responseMap = new HashMap<>(2);
        responseMap.put("success", false);
        responseMap.put("data", null);
        // Unlike success responses, failures carry a message key, and data is present but null.
        responseMap.put("message", failMsg);
        return responseMap;
    }
}
