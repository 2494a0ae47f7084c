/*
 * Stand-in for the host platform's operation service. "save" numbers the bill where billno is
 * empty and stores it; any other operation is configured in the host and is only logged here.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperationServiceHelper {
    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);
    private static final AtomicLong NEXT_BILLNO = new AtomicLong();

    public static OperationResult executeOperate(String opKey, String entityName, DynamicObject[] rows,
                                                 OperateOption option) {
        if ("save".equals(opKey)) {
            for (DynamicObject row : rows) {
                if (row.getString("billno").isEmpty()) {
                    row.set("billno", String.format("%s-%06d", entityName, NEXT_BILLNO.incrementAndGet()));
                }
            }
            SaveServiceHelper.save(rows);
        }
        List<Object> ids = Arrays.stream(rows).map(DynamicObject::getPkValue).collect(Collectors.toList());
        LOG.info("operation {} on {} {} with {}", opKey, entityName, ids, option);
        return new OperationResult(true, ids);
    }
}
