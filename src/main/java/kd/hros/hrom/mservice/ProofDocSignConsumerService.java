/*
 * Handles a signing message for a proof-application bill. It serializes the message, then parses
 * its "body" JSON for the process instance id and bill id. It loads the bill and activity
 * instance, resets the enterprise sign status, records instance and date, updates the task binding
 * and saves. When the issuing form contains "0" and no sign number exists, it starts signing and
 * stores the returned contract number, saves again, and runs corporate_sign_b if the template's
 * autosign is true. It returns "success", or null when the bill is missing or a KDBizException
 * reaches the outer catch.
 */
package kd.hros.hrom.mservice;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hros.hrom.business.service.ProofSignService;
import kd.hros.hrom.business.service.impl.ProofSignServiceImpl;
import kd.hros.hrom.mservice.api.IProofDocSignConsumerService;

public class ProofDocSignConsumerService implements IProofDocSignConsumerService {

    private static final Log LOG = LogFactory.getLog(ProofDocSignConsumerService.class);
    private static final String BODY = "body";
    private static final String INSTANCE_ID = "instanceId";
    private static final String BIZBILLID = "bizBillId";
    private static final String ID = "id";

    @Override
    public String proofSignMessage(Object message) {
        try{
            // The body is JSON twice over: {"body":"{\"instanceId\":5,\"bizBillId\":7}"} gives
            // activityId 5 and billId 7.
            String jsonString = JSON.toJSONString(message);
            Map<String,Object> bodyMap = JSON.parseObject(jsonString, Map.class);
            // If the outer map is null, both ids stay 0 and the bill is looked up by id 0.
            long activityId=0;
            long billId=0;
            //解析消息中的 bizBillId 和 instanceId
            if(bodyMap!=null){
                bodyMap = JSON.parseObject(bodyMap.get(BODY).toString(), Map.class);
                activityId = Long.parseLong(bodyMap.get(INSTANCE_ID).toString());
                billId = Long.parseLong(bodyMap.get(BIZBILLID).toString());
            }

            //获取证明申请单
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("hrom_proofapply",
                    new QFilter(ID, "=", billId).toArray());
            if(bill==null){
                LOG.info("proofSignMessage:proofApply is null");
                return null;
            }
            //获取流程实例
            DynamicObject activityIns = BusinessDataServiceHelper.loadSingle("hrcs_activityins", new QFilter(ID,"=",activityId).toArray());
            LOG.info("activityIns:{}",activityIns);
            //修改证明申请单企业签署状态
            bill.set("enterprisesignstatus", "0");
            //流程实例id
            bill.set("activityins",activityIns);

            //设置签署时间
            bill.set("enterprisesigndate",new Date());

            LOG.info("proofSignMessage:updateTaskBindBillInfo");
            // The task binding gets the instance id, the bill id as text and the bill number,
            // before the bill is saved.
            HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "updateTaskBindBillInfo", new Object[]{activityId, String.valueOf(billId), bill.getString("billno")});

            SaveServiceHelper.save(new DynamicObject[]{bill});

            String issuingForm =bill.getString("issuingform");
            LOG.info("issuingForm:{}",issuingForm);
            // Any form text containing the digit 0 enters this branch, e.g. "0" or "10", but not
            // "1".
            if(issuingForm.contains("0")){
                ProofSignService proofSignService = new ProofSignServiceImpl();
            DynamicObject proofTemplate = (DynamicObject) bill.get("prooftemplate");
                String signNum = bill.getString("signnum");
                LOG.info("signNum:{}",signNum);
            if(signNum.isEmpty()){

                SignRespParam toSignRespParam = null;
                // A KDBizException from toSign is logged and swallowed, so the bill is still
                // saved, only without a sign number.
                try {
                    toSignRespParam = proofSignService.toSign(bill,
                            proofTemplate);
                    LOG.info("toSignRespParam:{}",toSignRespParam);
                } catch (KDBizException exception) {
                    LOG.error("Corporate signing operation encountered an exception", exception);
                }

                if(null == toSignRespParam || null == toSignRespParam.getContractNo()){
                    LOG.warn("发起签署任务失败");
                }else{
                    String contractNo = toSignRespParam.getContractNo();
                    bill.set("signnum", contractNo);
                }

            }
            // The second save persists the contract number when one was obtained.
            SaveServiceHelper.save(new DynamicObject[]{bill});

            // Only a value equal to Boolean true counts; a null or false flag skips the sign
            // operation.
            boolean
                    autoSign =
                    bill.get("prooftemplate.autosign") != null && bill.get("prooftemplate.autosign")
                            .equals(true);
            LOG.info("autoSign:{}",autoSign);
            if (autoSign) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(
                        "fromOperation", "import");
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("skipCheckDataPermission",
                        "true");
                LOG.info("autoSign");
                OperationResult signOpResult =
                        OperationServiceHelper.executeOperate(
                                "corporate_sign_b"
                                ,
                                "hrom_proofapply",
                                new DynamicObject[]{bill},
                                operateOption);
                LOG.info("signOpResult:{}",
                        signOpResult);
            }

            }

            LOG.info("bill:{}",bill);


        }catch (KDBizException exception){
            LOG.error("Corporate sign process error.", exception);
            return null;
        }
        return "success";
    }
}
