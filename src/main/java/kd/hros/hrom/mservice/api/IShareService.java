package kd.hros.hrom.mservice.api;

import java.util.Map;

import kd.bos.dataentity.OperateOption;

public interface IShareService {
    /**
     * 在已打开的页面上执行操作
     *
     * @param pageId 页面ID
     * @param opkey 操作标识
     * @param operateOption 操作选项
     * @return 操作结果与客户端指令
     */
    Map<String, Object> invokeOperation(String pageId, String opkey, OperateOption operateOption);

    /**
     * 根据活动ID获取按钮视图
     *
     * @param params 参数，含 activityId 与 activityNumber
     * @return 返回结果
     */
    Map<String, Object> getButtonViewByActivityId(Map<String, Object> params);
}
