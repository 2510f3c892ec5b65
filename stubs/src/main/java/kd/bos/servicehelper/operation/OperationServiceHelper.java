// Stand-in for the host platform (kd.bos): runs an entity operation as the host does: the operation
// plug-ins registered for it (registration.properties, op.<entity>.<opKey>) in the host's order, the
// validators they add, then the standard action of the operation (save, submit, audit ..., or a push-and-save).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.framework.Registration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class OperationServiceHelper {

    private static final String[] ACTIONS = {"unsubmit", "unaudit", "submit", "audit", "save", "delete", "disable", "enable"};

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        List<OperateErrorInfo> missing = new ArrayList<>();
        for (Object pkId : pkIds) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
            if (object == null) {
                missing.add(new OperateErrorInfo(pkId, "data " + pkId + " of " + entityNumber + " does not exist",
                        ErrorLevel.Error));
            } else {
                objects.add(object);
            }
        }
        OperationResult result = executeOperate(operationKey, entityNumber, objects.toArray(new DynamicObject[0]),
                option);
        if (!missing.isEmpty()) {
            ValidateResult notFound = new ValidateResult();
            for (OperateErrorInfo info : missing) {
                notFound.addErrorInfo(info);
            }
            result.getValidateResult().addValidateError(notFound);
            result.setSuccess(false);
            result.setMessage(errorText(result));
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        if (option == null) {
            option = OperateOption.create();
        }
        OperationResult result = new OperationResult();
        String action = actionOf(entityNumber, operationKey);
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operationKey);
        operateMeta.put("type", action);
        operateMeta.put("entityId", entityNumber);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (!exists(entityNumber, operationKey, action)) {
            // the host refuses an operation that the entity does not have
            result.setSuccess(false);
            result.setMessage(String.format("The operation %s does not exist on %s.", operationKey, entityNumber));
            result.addErrorInfo(new OperateErrorInfo(null, result.getMessage(), ErrorLevel.Error));
            return result;
        }

        // In this stub the plug-ins come from registrations keyed by entity and operation key,
        // whereas the host platform takes them from the operation as it is set up in the entity's
        // form metadata.
        List<AbstractOperationServicePlugIn> plugIns = Registration.newInstances(
                "op." + entityNumber + "." + operationKey, AbstractOperationServicePlugIn.class);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.initialize(entityType, operateMeta, option, result);
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepareArgs);
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        // the status check of the standard operations (not of the nocheck/noprotocol or other derived keys)
        if (entityType.getProperties().get("billstatus") != null && action.equals(operationKey)) {
            validatorArgs.addValidator(new StatusValidator(action));
        }
        // validators the host itself adds to the operation (validator.<entity>.<opKey>); plug-ins see them
        for (AbstractValidator validator : Registration.newInstances(
                "validator." + entityNumber + "." + operationKey, AbstractValidator.class)) {
            validatorArgs.addValidator(validator);
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onAddValidators(validatorArgs);
        }

        // Validators see the bills no earlier validator refused; a fatal error stops every bill.
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            passed.add(dataEntity);
        }
        boolean fatal = false;
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            if (passed.isEmpty() || fatal) {
                break;
            }
            ExtendedDataEntity[] extended = new ExtendedDataEntity[passed.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(passed.get(i), i, 0);
            }
            validator.setDataEntities(extended);
            validator.setOperateKey(operationKey);
            if (validator.getEntityKey() == null) {
                validator.setEntityKey(entityNumber);
            }
            validator.setOption(option);
            validator.setValidateResult(new ValidateResult());
            validator.validate();
            ValidateResult validateResult = validator.getValidateResult();
            if (!validateResult.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(validateResult);
            }
            List<DynamicObject> refused = new ArrayList<>();
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                if (info.getErrorLevel() == ErrorLevel.FatalError) {
                    fatal = true;
                }
                if (info.getErrorLevel() == ErrorLevel.FatalError || info.getErrorLevel() == ErrorLevel.Error) {
                    int index = info.getDataEntityIndex();
                    if (index >= 0 && index < extended.length) {
                        refused.add(extended[index].getDataEntity());
                    } else {
                        // a message about no bill in particular refuses all of them
                        refused.addAll(passed);
                    }
                }
            }
            passed.removeIf(o -> refused.stream().anyMatch(r -> r == o));
        }
        if (fatal) {
            passed.clear();
        }
        if (passed.isEmpty()) {
            result.setSuccess(dataEntities.length == 0 && result.getValidateResult().isSuccess());
            if (!result.isSuccess()) {
                result.setMessage(errorText(result));
            }
            return result;
        }

        DynamicObject[] work = passed.toArray(new DynamicObject[0]);
        Map<DynamicObject, Object> statuses = new java.util.IdentityHashMap<>();
        for (DynamicObject dataEntity : work) {
            if (hasProperty(dataEntity, "billstatus")) {
                statuses.put(dataEntity, dataEntity.get("billstatus"));
            }
        }
        try {
            work = run(plugIns, operationKey, action, entityNumber, work, result);
        } catch (KDException e) {
            // a business exception stops the operation: its work is rolled back and it fails with the message;
            // the bills keep the status they had (a form's bill stays editable)
            statuses.forEach((dataEntity, status) -> dataEntity.set("billstatus", status));
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.addErrorInfo(new OperateErrorInfo(null, e.getMessage(), ErrorLevel.Error));
            return result;
        }

        List<Object> successPkIds = new ArrayList<>();
        for (DynamicObject dataEntity : work) {
            successPkIds.add(dataEntity.getPkValue());
        }
        // bills the action refused (a push) are errors, not successes
        result.getValidateResult().getAllErrorInfo().forEach(info -> successPkIds.remove(info.getPkValue()));
        result.setSuccessPkIds(successPkIds);
        result.setSuccess(result.getValidateResult().isSuccess() && result.getAllErrorInfo().isEmpty());
        if (!result.isSuccess()) {
            result.setMessage(errorText(result));
        }
        return result;
    }

    /** The messages of the refused data, one a line. */
    private static String errorText(OperationResult result) {
        StringBuilder text = new StringBuilder();
        for (OperateErrorInfo info : result.getValidateResult().getAllErrorInfo()) {
            if (info.getErrorLevel() == ErrorLevel.Error || info.getErrorLevel() == ErrorLevel.FatalError) {
                text.append(text.length() == 0 ? "" : "\n").append(info.getMessage());
            }
        }
        return text.toString();
    }

    /** The hooks from beforeExecuteOperationTransaction to afterExecuteOperationTransaction and the action. */
    private static DynamicObject[] run(List<AbstractOperationServicePlugIn> plugIns, String operationKey, String action,
            String entityNumber, DynamicObject[] work, OperationResult result) {
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, work);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(beforeArgs);
        }
        work = beforeArgs.getDataEntities();

        try (TXHandle tx = TX.required(operationKey)) {
            try {
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, work);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.beginOperationTransaction(beginArgs);
                }
                work = beginArgs.getDataEntities();
                doAction(action, entityNumber, work, result);
                EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, work);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.endOperationTransaction(endArgs);
                }
                work = endArgs.getDataEntities();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }

        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, work);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.afterExecuteOperationTransaction(afterArgs);
        }
        return afterArgs.getDataEntities();
    }

    /** An operation exists when it has plug-ins, validators or a standard action (optype.* or from its key). */
    private static boolean exists(String entityNumber, String operationKey, String action) {
        String suffix = entityNumber + "." + operationKey;
        return !"none".equals(action) || Registration.get("optype." + suffix) != null
                || !Registration.getClasses("op." + suffix).isEmpty()
                || !Registration.getClasses("validator." + suffix).isEmpty();
    }

    /** The standard action of an operation: registered as optype.<entity>.<opKey>, else read from the key. */
    public static String actionOf(String entityNumber, String operationKey) {
        // The action is looked up in a registration or guessed from the key's ending in this stub,
        // whereas the host platform reads each operation's type from the entity's form metadata.
        String registered = Registration.get("optype." + entityNumber + "." + operationKey);
        if (registered != null) {
            return registered;
        }
        String key = operationKey == null ? "" : operationKey.toLowerCase();
        for (String action : ACTIONS) {
            // e.g. nocheckaudit, noprotocoldelete, periodunaudit
            if (key.endsWith(action)) {
                return action;
            }
        }
        return "none";
    }

    private static void doAction(String action, String entityNumber, DynamicObject[] dataEntities,
            OperationResult operation) {
        if (dataEntities.length == 0) {
            return;
        }
        if (action.startsWith("pushandsave:")) {
            pushAndSave(entityNumber, action.substring("pushandsave:".length()), dataEntities, operation);
            return;
        }
        switch (action) {
            case "submit":
                for (DynamicObject dataEntity : dataEntities) {
                    dataEntity.set("billstatus", "B");
                }
                // falls through: the host's submit stores the bill as its save does, links and write-back included
            case "save":
                // bills without a number get the next one of the entity's numbering rule, if it has one
                CodeRuleServiceHelper.injectNumbers(entityNumber, java.util.Arrays.asList(dataEntities));
                stampCreateTime(dataEntities);
                for (DynamicObject dataEntity : dataEntities) {
                    if (hasProperty(dataEntity, "billstatus") && isBlank(dataEntity.getString("billstatus"))) {
                        dataEntity.set("billstatus", "A");
                    }
                }
                // the host's save of pushed bills: what the stored bills wrote back is taken back, then their links and
                // the rules' write-back follow the saved bills (ConvertServiceHelper.saveLinks)
                List<Object> stored = new ArrayList<>();
                for (DynamicObject dataEntity : dataEntities) {
                    if (dataEntity.getPkValue() != null && !isBlank(dataEntity.getPkValue().toString())) {
                        stored.add(dataEntity.getPkValue());
                    }
                }
                ConvertServiceHelper.beginNet();
                try {
                    ConvertServiceHelper.writeBack(entityNumber, stored.toArray(), true);
                    SaveServiceHelper.save(dataEntities);
                    ConvertServiceHelper.saveLinks(entityNumber, dataEntities);
                } finally {
                    ConvertServiceHelper.endNet();
                }
                break;
            case "unsubmit":
            case "unaudit":
                setStatusAndSave(dataEntities, "A");
                break;
            case "audit":
                setStatusAndSave(dataEntities, "C");
                break;
            case "enable":
            case "disable":
                // base data: the enable field ("1" enabled, "0" disabled)
                for (DynamicObject dataEntity : dataEntities) {
                    if (hasProperty(dataEntity, "enable")) {
                        dataEntity.set("enable", "enable".equals(action) ? "1" : "0");
                    }
                }
                SaveServiceHelper.save(dataEntities);
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject dataEntity : dataEntities) {
                    ids.add(dataEntity.getPkValue());
                }
                // the write-back of the rules the bills were pushed by is taken back
                ConvertServiceHelper.writeBack(entityNumber, ids.toArray(), true);
                DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "in", ids)});
                // and its links leave the tracker
                for (Object id : ids) {
                    BFTrackerServiceHelper.deleteLinks(entityNumber, id, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The host's push-and-save: the stored bills pushed into the target by its rule, the targets saved; the push's
     * refusals are the operation's errors (each on the bill it names), it fails only when nothing was saved.
     */
    private static void pushAndSave(String entityNumber, String target, DynamicObject[] dataEntities,
            OperationResult operation) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entityNumber);
        args.setTargetEntityNumber(target);
        for (DynamicObject dataEntity : dataEntities) {
            args.getSelectedRows().add(new ListSelectedRow(dataEntity.getPkValue()));
        }
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        if (result.isSuccess()) {
            return;
        }
        if (result.getSaveResult() == null || result.getSaveResult().getSuccessPkIds().isEmpty()) {
            throw new KDBizException(result.getMessage());
        }
        ValidateResult refused = new ValidateResult();
        for (String message : result.getMessage().split("\n")) {
            Object pkId = null;
            for (DynamicObject dataEntity : dataEntities) {
                if (message.startsWith(dataEntity.getString("billno") + " ")) {
                    pkId = dataEntity.getPkValue();
                }
            }
            refused.addErrorInfo(new OperateErrorInfo(pkId, message, ErrorLevel.Error));
        }
        operation.getValidateResult().addValidateError(refused);
    }

    private static void setStatusAndSave(DynamicObject[] dataEntities, String status) {
        stampCreateTime(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("billstatus", status);
        }
        SaveServiceHelper.save(dataEntities);
    }

    /** The host sets a bill's createtime at its first save. */
    private static void stampCreateTime(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if (hasProperty(dataEntity, "createtime") && dataEntity.get("createtime") == null) {
                dataEntity.set("createtime", new java.util.Date());
            }
        }
    }

    private static boolean hasProperty(DynamicObject dataEntity, String name) {
        return dataEntity.getDataEntityType().getProperties().get(name) != null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The host's check that a bill's status allows the standard action. */
    private static final class StatusValidator extends AbstractValidator {

        private final String action;

        StatusValidator(String action) {
            this.action = action;
        }

        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                String status = dataEntity.getDataEntity().getString("billstatus");
                boolean allowed;
                switch (action) {
                    case "submit":
                    case "delete":
                    case "save":
                        allowed = !"C".equals(status);
                        break;
                    case "audit":
                    case "unsubmit":
                        allowed = "B".equals(status);
                        break;
                    case "unaudit":
                        allowed = "C".equals(status);
                        break;
                    default:
                        allowed = true;
                }
                if (!allowed) {
                    String billNo = dataEntity.getBillNo();
                    addErrorMessage(dataEntity, String.format("%s: the data status (%s) does not allow %s.",
                            billNo == null ? String.valueOf(dataEntity.getBillPkId()) : billNo, status, action));
                }
            }
        }
    }
}
