package kd.hros.hrom.mservice.api;

public interface IProofDocSignConsumerService {
    /**
     * 消费证明申请流程的签署消息
     *
     * @param message 消息，body 中含 instanceId 与 bizBillId
     * @return 处理成功返回 success
     */
    String proofSignMessage(Object message);
}
