/*
 * Creates a new proof-application bill, or updates one loaded from cache, from a field map, then
 * saves it and may start corporate signing. newProofApply copies the map onto the bill and fills
 * defaults. It then reads the employee's assignment card for org, company, position and date
 * fields. Next it picks the first enabled template plan for the proof type whose org entries cover
 * the employee's admin org, and from it derives issuing form, receive method and template.
 * buildParentMap must run before matching: it fills a set of templates that match everyone and a
 * child-to-parent org map, which isTemplateOrgMatched and isDescendantOrSelf walk upward. After a
 * successful save, a template with autosign or autoeproof triggers corporate_sign_b on the
 * reloaded bill.
 */
package kd.hros.hrom.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hros.common.constants.ProofApplyConstants;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;
import kd.hros.hrom.mservice.api.IProofApplyNewService;
import kd.sdk.hr.haos.business.helper.HAOSServiceHelper;
import kd.sdk.hr.hrpi.business.helper.HRPIAssignmentServiceHelper;

/**
 * Holds no state besides the logger; the string constants are keys into the map returned by
 * queryCardFields.
 */
public class ProofApplyNewService implements IProofApplyNewService, ProofApplyConstants {
    private static final Log LOG = LogFactory.getLog(ProofApplyNewService.class);
    private static final String ORG_ID = "org_id";
    private static final String ADMINORG_ID = "adminorg_id";
    private static final String EMP_INFO_COMPANY_ID = "company_id";
    private static final String EMP_INFO_POSITION_ID = "position_id";
    private static final String PEREMAIL = "peremail";
    private static final String EMP_INFO_ENTRYDATE = "entrydate";

    /**
     * 创建证明申请单
     *
     * @param data 基础信息
     */
    @Override
    public DynamicObject newProofApply(Map<String, Object> data) {
        // A missing id means a new bill; otherwise the bill comes from cache, and if no row
        // matches, bill stays null and the method returns null without saving anything.
        Object id = data.get("id");
        DynamicObject bill = null;
        if (id == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("hrom_proofapply");
        } else {
            Map<Object, DynamicObject> proofApplyBills = BusinessDataServiceHelper.loadFromCache("hrom_proofapply",
                    new QFilter("id", "=", id).toArray());
            bill = proofApplyBills.get(id);
        }
        if (bill != null) {
            boolean needAutoSign = false;
            // Every entry is copied as given, including id and prooftype; prooftype is overwritten
            // just below.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                bill.set(entry.getKey(), entry.getValue());
            }
            // 证明事项特殊处理
            Object proofTypeId = data.get("prooftype");
            // Replaces the raw prooftype value from the map with the entity loaded by that id, so
            // the reference field holds an object rather than the bare id.
            DynamicObject proofType = ProofApplyDBServiceHelper.queryOne("hrom_prooftype",
                    "id",
                    new QFilter("id", "=", proofTypeId).toArray());
            bill.set("prooftype", proofType);

            // These defaults only fill fields the map left null, so values supplied by the caller
            // always win.
            if (bill.get("processingstatus") == null) {
                bill.set("processingstatus", "1");
            }
            if (bill.get("enterprisesignstatus") == null) {
                bill.set("enterprisesignstatus", "0");
            }
            if (bill.get("billstatus") == null) {
                bill.set("billstatus", "C");
            }
            if (bill.get("certificateapplytype") == null) {
                bill.set("certificateapplytype", "1");
            }
            // 单据类型
            DynamicObject billType = ProofApplyDBServiceHelper.getBillTypeById(2411652904621486080L);
            if (bill.get("billtype") == null) {
                bill.set("billtype", billType);
            }
            if (bill.get("applicant") == null) {
                bill.set("applicant", UserServiceHelper.getCurrentUserId());
            }

            // 基础信息 员工信息
            DynamicObject employee = bill.getDynamicObject("employee");
            // Without an employee, no org, company, template or receive data is derived,
            // needAutoSign stays false and the bill is saved with just the map values and
            // defaults.
            if (employee != null) {
                Long assignmentId = employee.getLong("assignment.id");
                Collection<Long> assignmentIds = new ArrayList<>(10);
                assignmentIds.add(assignmentId);
                // The card query takes a collection but is given the single assignment id, and its
                // result is keyed by that same id.
                Map<Long, Map<String, Object>> employeeMap = HRPIAssignmentServiceHelper.queryCardFields(assignmentIds);
                //盖章公司
                DynamicObject signCompany = ProofApplyDBServiceHelper.getEmployeeSignCompany(employee);
                LOG.info("signCompany:{}", signCompany);
                if (signCompany != null) {
                    bill.set("certificateissuecompany", signCompany);
                }
                if (employeeMap == null || employeeMap.isEmpty()) {
                    LOG.info("Employee information not found");
                } else {
                    Map<String, Object> employeeInfo = employeeMap.get(assignmentId);
                    if (employeeInfo != null) {
                        bill.set("contactemail", employeeInfo.get(PEREMAIL));
                        // Both org and adminorg take the card's adminorg_id, while creatororg
                        // takes org_id.
                        bill.set("org", employeeInfo.get(ADMINORG_ID));
                        bill.set("company", employeeInfo.get(EMP_INFO_COMPANY_ID));
                        bill.set("position", employeeInfo.get(EMP_INFO_POSITION_ID));
                        bill.set("adminorg", employeeInfo.get(ADMINORG_ID));
                        bill.set("creatororg", employeeInfo.get(ORG_ID));
                        long billTypeId = bill.getLong("billtype.id");
                        // The entry date goes to internshipstartdate when the bill type equals
                        // this id and to hiredate otherwise; the bill type here may come from the
                        // map or from the default above.
                        if (billTypeId == 2411652939341937664L) {
                            bill.set("internshipstartdate", employeeInfo.get(EMP_INFO_ENTRYDATE));
                        } else {
                            bill.set("hiredate", employeeInfo.get(EMP_INFO_ENTRYDATE));
                        }
                    }
                }

                // The admin org used for template matching is read from the assignment record,
                // separately from the card's adminorg_id.
                DynamicObject assignment = BusinessDataServiceHelper.loadSingle("hrpi_assignment", "adminorg",
                        new QFilter[]{
                                new QFilter("id",
                                        "=", assignmentId)});
                if (assignment != null) {
                    DynamicObject adminOrgObj = assignment.getDynamicObject("adminorg");
                    if (adminOrgObj != null) {
                        long adminOrgId = adminOrgObj.getLong("id");

                        String selectFields = "id,issuingform,entryentity.hradminorg,entryentity.whetherjunior";

                        // Only enabled plans for the proof type id from the input map are
                        // candidates, with their org entries and junior flags.
                        DynamicObject[]
                                templates = ProofApplyDBServiceHelper.query("hrom_prooftemplateplan",
                                selectFields,
                                new QFilter[]{new QFilter("prooftype.id", "=",
                                        proofTypeId), new QFilter("enable", "=", "1")});

                        LOG.info("templates:{}", templates);
                        if (templates.length > 0) {
                            // 预收集需要查询下级组织映射的行政组织ID
                            Set<Long> globalMatchTemplateIds = new HashSet<>();
                            // Must run before the loop: it fills globalMatchTemplateIds as a side
                            // effect and returns the parent map used by isTemplateOrgMatched.
                            Map<Long, Long> parentMap = buildParentMap(templates, globalMatchTemplateIds);

                            List<DynamicObject> matchedTemplates = new ArrayList<>();
                            for (DynamicObject template : templates) {
                                long templateId = template.getLong("id");
                                // 根节点的勾选下级模板：事项类型直接匹配
                                if (globalMatchTemplateIds.contains(templateId)) {
                                    matchedTemplates.add(template);
                                    continue;
                                }

                                DynamicObjectCollection entryList =
                                        template.getDynamicObjectCollection(
                                                "entryentity");
                                if (entryList != null && !entryList.isEmpty() && isTemplateOrgMatched(entryList,
                                        adminOrgId, parentMap)) {
                                    matchedTemplates.add(template);
                                }
                            }

                            LOG.info("matchedTemplates:{}", matchedTemplates);
                            // Several plans may match; only the first in query order is used.
                            if (matchedTemplates.size() > 0) {
                                LOG.info("matchedTemplates.get(0):{}", matchedTemplates.get(0));
                                long templateId = matchedTemplates.get(0).getLong("id");
                                String issuingForm = matchedTemplates.get(0).getString("issuingform");

                                if (!issuingForm.isEmpty()) {
                                    // 使用正则表达式匹配所有数字
                                    String[] numbers =
                                            issuingForm.replaceAll("[^0-9]", " ").trim().split("\\s+");

                                    if (numbers.length > 1) {
                                        bill.set("issuingform", "0");
                                    } else {
                                        bill.set("issuingform", numbers[0]);
                                    }
                                }

                                // Only when the issuing form is "1" and no receive method was
                                // supplied: receive method "0", quantity 1, and the first receive
                                // location matched for the admin org, if any.
                                if ("1".equals(bill.getString("issuingform")) && null == bill.get("receivemethod")) {
                                    bill.set("receivemethod", "0");
                                    bill.set("issuequantity", 1);
                                    List<DynamicObject> matchReceiveLocs = ProofApplyDBServiceHelper.matchReceiveLoc(adminOrgId);
                                    if (!matchReceiveLocs.isEmpty()) {
                                        DynamicObject receivelocation =
                                                ProofApplyDBServiceHelper.queryOne("hrom_receiveloc",
                                                        "",
                                                        new QFilter[]{new QFilter("id", "=",
                                                                matchReceiveLocs.get(0).getLong("id"))});
                                        bill.set("receivelocation", receivelocation);
                                    }
                                }

                                // The chosen plan is reloaded with its autosign and autoeproof
                                // flags; either flag set to true makes the bill go to corporate
                                // signing after save.
                                DynamicObject templateObj =
                                        ProofApplyDBServiceHelper.queryOne("hrom_prooftemplateplan",
                                                "autosign,autoeproof",
                                                new QFilter[]{new QFilter("id", "=",
                                                        templateId)});
                                if (templateObj != null) {
                                    bill.set("prooftemplate", templateObj);
                                    needAutoSign = templateObj.getBoolean("autosign") || templateObj.getBoolean("autoeproof");
                                }
                            }
                        }

                    }
                }

            }
            // The same three option variables are passed to the save here and to the sign
            // operation below.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("fromOperation", "import");
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", "true");
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "save",
                    "hrom_proofapply",
                    new DynamicObject[]{bill},
                    operateOption);
            LOG.info("operationResult:{}", operationResult);
            // A failed save throws, so the sign operation never runs for a bill that was not
            // saved.
            if (!operationResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("保存证明申请单失败。", "ProofApplyNewService_0",
                        "hros-hrom-mservice", new Object[0]));
            }
            if (needAutoSign) {
                // The bill is re-queried by bill number with every property of its entity type, so
                // the sign operation receives the stored record rather than the in-memory object.
                String properties = bill.getDataEntityType().getProperties().stream().map(v -> v.getName()).collect(
                        Collectors.joining(","));
                DynamicObject queryResult = ProofApplyDBServiceHelper.queryOne("hrom_proofapply",
                        properties,
                        new QFilter("billno", "=", bill.getString("billno")).toArray());
                OperateOption signOperateOption =
                        OperateOption.create();
                signOperateOption.setVariableValue("fromOperation",
                        "import");
                signOperateOption.setVariableValue("ishasright",
                        "true");
                signOperateOption.setVariableValue("skipCheckDataPermission",
                        "true");
                OperationResult signOpResult =
                        OperationServiceHelper.executeOperate(
                                "corporate_sign_b"
                                ,
                                "hrom_proofapply",
                                new DynamicObject[]{queryResult},
                                signOperateOption);
                // The sign result is only logged; a failed sign does not throw, and the caller
                // gets the saved in-memory bill.
                LOG.info("signOpResult:{}",
                        signOpResult);
            }
        }
        return bill;
    }

    /**
     * 判断模板的行政组织是否与指定行政组织匹配（支持下级勾选，逐元素判断）
     *
     * @param entryList  模板分录
     * @param adminOrgId 员工行政组织ID
     * @param parentMap  批量查询得到的 子ID->父ID 映射
     * @return 是否匹配
     */
    private boolean isTemplateOrgMatched(DynamicObjectCollection entryList, long adminOrgId,
                                         Map<Long, Long> parentMap) {
        // Entries with no org or org id 0 are skipped; the first entry that matches decides, and
        // false means no entry matched.
        for (DynamicObject entry : entryList) {
            DynamicObject entryOrgObj = entry.getDynamicObject("hradminorg");
            if (entryOrgObj == null) {
                continue;
            }
            long entryOrgId = entryOrgObj.getLong("id");
            if (entryOrgId == 0) {
                continue;
            }
            boolean whetherJunior = entry.getBoolean("whetherjunior");
            if (whetherJunior) {
                // 勾选下级：逆向向上查找父节点，判断员工组织是否为该组织的下级或本身
                if (isDescendantOrSelf(adminOrgId, entryOrgId, parentMap)) {
                    return true;
                }
            } else {
                // 不勾选：必须精确匹配
                if (entryOrgId == adminOrgId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 沿父映射从target向上查找，判断是否到达root
     *
     * @param targetId 待查找的组织ID
     * @param rootId   模板中配置的组织ID
     * @param parentMap 子ID->父ID映射
     * @return target是否为root的下级或本身
     */
    private boolean isDescendantOrSelf(long targetId, long rootId, Map<Long, Long> parentMap) {
        // Walks parent links from the employee's org toward the template org, e.g. with parentMap
        // {30->20, 20->10}, target 30 and root 10 go 30, 20, 10 and return true; the walk stops
        // when an org has no entry, so orgs outside the queried subtrees never match.
        long current = targetId;
        // 防止环导致无限循环，最多遍历 parentMap.size() + 1 次
        int maxDepth = parentMap.size() + 1;
        for (int i = 0; i <= maxDepth; i++) {
            if (current == rootId) {
                return true;
            }
            Long parent = parentMap.get(current);
            if (parent == null) {
                break;
            }
            current = parent;
        }
        return false;
    }

    /**
     * 收集所有需要查询下级的组织ID，批量查询后构建 子ID->父ID 映射
     */
    private Map<Long, Long> buildParentMap(DynamicObject[] templates, Set<Long> globalMatchTemplateIds) {
        // If no root is returned, rootOrgId stays 0 and no template is put in the global-match
        // set.
        Map<String, Object> rootOrgResult = HAOSServiceHelper.queryRootByStructId(1010L, null);
        long rootOrgId = rootOrgResult != null ? toLong(rootOrgResult.get("id")) : 0;

        Set<Long> needSubQueryIds = new HashSet<>();
        for (DynamicObject template : templates) {
            DynamicObjectCollection entryList =
                    template.getDynamicObjectCollection("entryentity");
            if (entryList == null) {
                continue;
            }
            for (DynamicObject entry : entryList) {
                if (!entry.getBoolean("whetherjunior")) {
                    continue;
                }
                DynamicObject orgObj = entry.getDynamicObject("hradminorg");
                if (orgObj == null) {
                    continue;
                }
                long orgId = orgObj.getLong("id");
                if (orgId == 0) {
                    continue;
                }
                // A junior-flagged entry on the root org means the whole tree matches, so the
                // template id is recorded and that org is not queried; every other junior-flagged
                // org is queried for its subordinates.
                if (rootOrgId != 0 && orgId == rootOrgId) {
                    // 根节点：整棵树的员工都命中，直接记录模板ID，跳过映射查询
                    globalMatchTemplateIds.add(template.getLong("id"));
                } else {
                    needSubQueryIds.add(orgId);
                }
            }
        }

        // 查询每个需要查询的组织的下级组织，构建反向映射
        Map<Long, Long> parentMap = new HashMap<>();
        // With no orgs to query, the empty map means junior entries can only match the employee's
        // own org.
        if (needSubQueryIds.isEmpty()) {
            return parentMap;
        }

        List<Map<String, Object>> subOrgs =
                HAOSServiceHelper.querySubOrgToList(new ArrayList<>(needSubQueryIds), null, null);
        if (subOrgs != null) {
            for (Map<String, Object> subOrg : subOrgs) {
                // Each row becomes child -> parent; rows whose ids convert to 0 are dropped, and
                // for a repeated child the last row wins.
                long childId = toLong(subOrg.get("orgid"));
                long parentId = toLong(subOrg.get("parentid"));
                if (childId != 0 && parentId != 0) {
                    parentMap.put(childId, parentId);
                }
            }
        }
        return parentMap;
    }

    /**
     * Long is returned as is, other Numbers are narrowed, anything else is parsed from its text;
     * null or unparsable text gives 0, which callers treat as no id.
     */
    private long toLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
