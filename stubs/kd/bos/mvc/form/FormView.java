/*
 * Stand-in for the host platform's form view: holds an entity name and a row, runs an operation on
 * the row and queues one client action for it.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView, IClientViewProxy {
    private final String entityName;
    private final DynamicObject row;
    private final List<Object> actions = new ArrayList<>();

    public FormView(String entityName, DynamicObject row) {
        this.entityName = entityName;
        this.row = row;
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entityName, new DynamicObject[]{row},
                option);
        Map<String, Object> action = new HashMap<>();
        action.put("opKey", opKey);
        action.put("success", result.isSuccess());
        actions.add(action);
        return result;
    }

    @Override
    public <T> T getService(Class<T> serviceType) {
        return serviceType.isInstance(this) ? serviceType.cast(this) : null;
    }

    @Override
    public List<Object> getActionResult() {
        List<Object> result = new ArrayList<>(actions);
        actions.clear();
        return result;
    }
}
