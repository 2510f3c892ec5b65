package kd.fi.ap.validator;

/**
 * 财务应付单取消指定（反分配发票）校验：与“取消指定”校验规则相同，见 FinApAntiAssignValidator
 */
public class FinApBillAnti4AssignValidator extends FinApAntiAssignValidator {
}
