package kd.hros.hrom.mservice.api;

import java.util.Map;

public interface IProofIssueNotificationService {
    /**
     * 企业发起签署成功后回调
     *
     * @param contractNo 合同编号
     */
    void companySignNotify(String contractNo);

    /**
     * 企业发起签署失败后回调
     *
     * @param failInfo 签署失败信息
     */
    void companySignFailNotify(Map<String, Object> failInfo);
}
