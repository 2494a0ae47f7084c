/*
 * Stand-in for the e-signature platform: starts signing tasks, each under a new contract number,
 * and gives the signed document of a contract it started.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.hr.hbp.common.model.econtract.SignRespParam;

public class ESignServiceHelper {
    private static final Map<String, String> TASKS = new HashMap<>();

    /** Starts a signing task; null (refused) without a bill number or a signing company. */
    public static SignRespParam startSign(String billNo, long templateId, long companyId) {
        if (billNo == null || billNo.isEmpty() || companyId == 0) {
            return null;
        }
        String contractNo = "HT" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        TASKS.put(contractNo, billNo + "_" + templateId + "_" + companyId);
        SignRespParam signRespParam = new SignRespParam();
        signRespParam.setContractNo(contractNo);
        return signRespParam;
    }

    public static String getSignedFile(String contractNo) {
        return TASKS.containsKey(contractNo) ? contractNo + ".pdf" : null;
    }
}
