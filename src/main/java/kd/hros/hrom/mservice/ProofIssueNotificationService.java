/*
 * Handles callbacks after an enterprise signature succeeds or fails for a proof-application bill.
 * companySignNotify finds the bill by contract number and has the sign service process the notice.
 * It switches the request context to the user cached for that bill, or the bill's modifier. It
 * then marks enterprise signing done, saves, runs consent, sends an e-certificate if the stored
 * template has autoeproof, and approves the task recorded in resignprocinstid.
 * companySignFailNotify checks the contract number, finds the bill and passes it with the failure
 * details to the sign service's handler.
 */
package kd.hros.hrom.mservice;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hros.common.constants.ProofApplyConstants;
import kd.hros.common.utils.RequestContextUtils;
import kd.hros.hrom.business.service.ProofSignService;
import kd.hros.hrom.business.service.impl.ProofSignServiceImpl;
import kd.hros.hrom.mservice.api.IProofIssueNotificationService;

public class ProofIssueNotificationService implements IProofIssueNotificationService, ProofApplyConstants {

    private static final Log LOGGER = LogFactory.getLog(ProofIssueNotificationService.class);

    /**
     * Supplied by the second constructor or defaulted to ProofSignServiceImpl; every lookup and
     * notification call goes through it.
     */
    private ProofSignService proofSignService;

    public ProofIssueNotificationService() {
        this.proofSignService = new ProofSignServiceImpl();
    }

    public ProofIssueNotificationService(ProofSignService proofSignService) {
        this.proofSignService = proofSignService;
    }

    /**
     * 企业发起签署成功后回调
     *
     * @param contractNo 合同编号
     */
    @Override
    public void companySignNotify(String contractNo) {
        LOGGER.info("{} company sign notify begin", contractNo);
        DynamicObject signBill = proofSignService.queryByContractNo(contractNo);
        // An unknown contract number ends the callback quietly, unlike the failure callback, which
        // throws.
        if(HRObjectUtils.isEmpty(signBill)) {
            LOGGER.info("ProofIssueNotificationService.companySignNotify.signbill.is.empty..");
            return;
        }
        String result = proofSignService.companySignNotify(contractNo);
        // An empty result from the sign service aborts with KDBizException; any non-empty result
        // lets processing continue.
        if (HRStringUtils.isEmpty(result)) {
            throw new KDBizException(result);
        }
        // Runs before the save and the operations so that they execute under the resolved user's
        // request context.
        handleCompanySignRequestContext(signBill);
        // 同意证明申请流程
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("fromOperation", "import");
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        // Enterprise signing is marked done, the claim notice reset and any earlier failure reason
        // cleared, and these are saved before consent runs.
        signBill.set("enterprisesignstatus", "1");
        signBill.set("noticeclaimstatus", "0");
        signBill.set("signfailreason", "");
        LOGGER.info("bill:{}", signBill);
        SaveServiceHelper.save(new DynamicObject[]{signBill});
        // 执行同意操作
        try {
            OperationResult
                    operationResult =
                    OperationServiceHelper.executeOperate(
                            "consent",
                            "hrom_proofapply",
                            new DynamicObject[]{signBill},
                            operateOption);
            LOGGER.info("operationResult:{}",
                    operationResult);
        } catch (Exception exception) {
            LOGGER.info("consent operation failed", exception);
            throw new KDBizException(exception.getMessage());
        }


        DynamicObject proofTemplate = (DynamicObject) signBill.get("prooftemplate");

        // The template is reloaded by primary key so autoeproof is read from the stored plan.
        proofTemplate = BusinessDataServiceHelper.loadSingle("hrom_prooftemplateplan",
                new QFilter[]{
                        new QFilter("id", "=",
                                proofTemplate.getPkValue())});

        if (proofTemplate.getBoolean("autoeproof")) {
            // 执行发送e证照操作
            OperationResult
                    sendOpResult =
                    OperationServiceHelper.executeOperate(
                            "send_e_certificate_b",
                            "hrom_proofapply",
                            new DynamicObject[]{signBill},
                            operateOption);
            // The e-certificate result is only logged; a failure here does not stop the task
            // approval below.
            LOGGER.info("sendOpResult:{}",
                    sendOpResult);
        }

        // 调用关闭证明审批流任务
        long resignProcInstId = signBill.getLong("resignprocinstid");
        LOGGER.info("companySignNotify resignProcInstId:{}", resignProcInstId);
        // 0 means no process instance is recorded; otherwise batchConsentTask gets a one-element
        // list and an empty string.
        if (resignProcInstId != 0L) {
            List<Long> activityIns = Collections.singletonList(resignProcInstId);
            HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService",
                    "batchConsentTask", new Object[]{activityIns, ""});
            LOGGER.info("companySignNotify: marked activity as done, resignProcInstId={}", resignProcInstId);
        }

        LOGGER.info("{} company sign notify end", contractNo);
    }

    /**
     * 构建企业签署上下文：优先取缓存中记录的用户，否则取单据修改人
     *
     * @param signBill 签署单据
     */
    private void handleCompanySignRequestContext(DynamicObject signBill) {
        IHRAppCache cache = HRAppCache.get("hrom");
        long pkValue = signBill.getLong("id");
        // For bill id 42 the key is "COMPANY_SIGN_42"; Locale.ROOT keeps the digits free of locale
        // formatting.
        String key = String.format(Locale.ROOT, "%s_%d", "COMPANY_SIGN", pkValue);
        String userId = cache.get(key, String.class);
        LOGGER.info("get userId|{} from cache", userId);
        if (HRStringUtils.isEmpty(userId)) {
            // Used when the cache holds no user for this bill.
            userId = signBill.getString("modifier.id");
        }
        RequestContext requestContext = RequestContext.getOrCreate();
        requestContext = RequestContextUtils.copyRequestContext(requestContext, userId);
        RequestContext.set(requestContext);

    }

    /**
     * 企业发起签署失败后回调
     *
     * @param failInfo 签署失败信息
     */
    @Override
    public void companySignFailNotify(Map<String, Object> failInfo) {
        LOGGER.info("company sign fail notify begin failInfo|{}", failInfo);
        // KDBizException passes through unchanged and other Exceptions are wrapped, so callers
        // receive KDBizException either way.
        try {
            failSign(failInfo);
            LOGGER.info("company sign fail notify end");
        } catch (KDBizException e) {
            LOGGER.error("company sign fail notify business error.", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("company sign fail notify unexpected error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    private void failSign(Map<String, Object> failInfo) {
        Object contractNo = failInfo.get("contractNo");
        // A null contract number, or one whose text is blank, fails here before any lookup.
        Assert.notNull(contractNo, "contractNo is null");
        String contractNoText = contractNo.toString();
        Assert.hasText(contractNoText, "contractNo is empty");
        DynamicObject signBill = proofSignService.queryByContractNo(contractNoText);
        if(HRObjectUtils.isEmpty(signBill)) {
            throw new KDBizException("signBill not exists");
        }
        proofSignService.signFailNotifyHandler(signBill, failInfo);
    }
}
