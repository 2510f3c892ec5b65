/*
 * Supplies the pay-bill hooks of AbstractApSettleService: PayBillHandleHelper builds the asst VOs,
 * the settlement relation is APPAYSETTLE, and post-settlement handling of asst bills is handed to
 * PayBillHandleHelper.disposeByAsstBill. ApPayManualSettleService calls settleByVO on it for its
 * final settlement.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <pre>
 * desc:提供付款单结算和已付单结算的公共方法
 * </pre>
 */
@SdkDeprecated
public class ApPaySettleService extends AbstractApSettleService {

	/**
	 * <pre>
	 * desc:获取关联单据的vo列表
	 * params:关联单据的行级信息
	 * returns:vo列表
	 * </pre>
	 */
	@SuppressWarnings("deprecation")
	protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
		// This is the same helper that ApPayManualSettleService calls directly when it builds its
		// asst list, so both paths produce their VOs the same way.
		return PayBillHandleHelper.getAsstListVO(assts);
	}

	/**
	 * <pre>
	 * desc:获取关联关系
	 * returns:APPAYSETTLE
	 * </pre>
	 */
	@Override
	protected String getSettleRelation() {
		return SettleRelationEnum.APPAYSETTLE.getValue();
	}

	/**
	 * <pre>
	 * desc:关联单据后续处理,如更新已付单,保存付款结算记录
	 * params:
	 * 		1.resultEntryList:结算结果的列表行级别列表
	 * 		2.scheme:结算schemevo
	 * </pre>
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
		// 更新已付单，生成付款结算记录
		PayBillHandleHelper.disposeByAsstBill(resultEntryList, scheme);
	}

}
