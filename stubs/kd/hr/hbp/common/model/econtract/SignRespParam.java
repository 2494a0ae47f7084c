/* Stand-in for the host platform's e-signature response. */
package kd.hr.hbp.common.model.econtract;

public class SignRespParam {
    private String contractNo;

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    @Override
    public String toString() {
        return "SignRespParam{contractNo=" + contractNo + "}";
    }
}
