/*
 * Implements proof signing on top of ESignServiceHelper and the proof bill store. A bill's signnum
 * serves as its contract number for lookups. toSign starts signing from the bill number, the
 * template id and the issuing company id, and a signing failure is written back onto the bill
 * itself.
 */
package kd.hros.hrom.business.service.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.ESignServiceHelper;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;
import kd.hros.hrom.business.service.ProofSignService;

public class ProofSignServiceImpl implements ProofSignService {
    private static final Log LOG = LogFactory.getLog(ProofSignServiceImpl.class);

    @Override
    public DynamicObject queryByContractNo(String contractNo) {
        // An empty field list is passed to queryOne together with the signnum filter.
        return ProofApplyDBServiceHelper.queryOne("hrom_proofapply", "",
                new QFilter("signnum", "=", contractNo).toArray());
    }

    @Override
    public String companySignNotify(String contractNo) {
        String signedFile = ESignServiceHelper.getSignedFile(contractNo);
        // The signed file is logged even when it is null, which helps trace contracts the platform
        // does not know.
        LOG.info("contractNo:{} signedFile:{}", contractNo, signedFile);
        return signedFile;
    }

    @Override
    public void signFailNotifyHandler(DynamicObject bill, Map<String, Object> failInfo) {
        // Status "2" is what the failure tests read back. A failInfo without failReason stores
        // null.
        bill.set("enterprisesignstatus", "2");
        bill.set("signfailreason", failInfo.get("failReason"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Override
    public SignRespParam toSign(DynamicObject bill, DynamicObject proofTemplate) {
        // The company id is read through the bill's certificateissuecompany link.
        SignRespParam signRespParam = ESignServiceHelper.startSign(bill.getString("billno"),
                proofTemplate.getLong("id"), bill.getLong("certificateissuecompany.id"));
        // A null response becomes a KDBizException with a localized message, so callers never
        // receive null from toSign.
        if (signRespParam == null) {
            throw new KDBizException(ResManager.loadKDString("发起签署任务失败。", "ProofSignServiceImpl_0",
                    "hros-hrom-business", new Object[0]));
        }
        return signRespParam;
    }
}
