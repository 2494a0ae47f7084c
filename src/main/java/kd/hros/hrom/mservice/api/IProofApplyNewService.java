/*
 * Declares the single entry point that builds a proof application bill from a map of base data.
 */
package kd.hros.hrom.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IProofApplyNewService {
    /**
     * 创建证明申请单
     *
     * @param data 基础信息
     */
    DynamicObject newProofApply(Map<String, Object> data);
}
