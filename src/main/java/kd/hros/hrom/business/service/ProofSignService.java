/*
 * Defines the enterprise e-signature side of a proof bill. It finds a bill by contract number,
 * starts signing with a template, fetches the signed file after success and records a failure on
 * the bill.
 */
package kd.hros.hrom.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.econtract.SignRespParam;

public interface ProofSignService {
    /**
     * 根据合同编号查询证明申请单
     */
    DynamicObject queryByContractNo(String contractNo);

    /**
     * 企业签署完成，获取已签署文件
     *
     * @return 已签署文件的引用，平台无此合同时为空
     */
    String companySignNotify(String contractNo);

    /**
     * 企业签署失败处理
     */
    void signFailNotifyHandler(DynamicObject bill, Map<String, Object> failInfo);

    /**
     * 发起企业签署
     */
    SignRespParam toSign(DynamicObject bill, DynamicObject proofTemplate);
}
