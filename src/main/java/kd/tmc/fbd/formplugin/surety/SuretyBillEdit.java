/*
 * Runs the edit form of a surety bill. It registers listeners on the form's fields and grids,
 * narrows each F7 picker by values already on the bill, and copies data from rows picked in list
 * dialogs into the bill. Linking a debt bill follows one chain: showBillF7 opens a filtered list,
 * the close callback reaches selectBillNoCloseCallBack, a per-type handler fills a parameter map,
 * and fillInfo writes that map into the current debt row. Property-change handlers keep the start
 * date, term and expiry date in step and re-register which interest fields are required.
 * afterBindData applies the enable and required rules when data is shown, then resets the changed
 * flag.
 */
package kd.tmc.fbd.formplugin.surety;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.common.enums.ConfirmStatusEnum;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.LoanContractStatusEnum;
import kd.tmc.fbd.common.enums.PartyTypeEnum;
import kd.tmc.fbd.common.enums.RateAdjustStyleEnum;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbd.common.helper.SuretyHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.ListConstructorHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {
	/**
	 * Used only to log the filters given to the credit-limit and debt bill pickers.
	 */
	private static Log logger = LogFactory.getLog(SuretyBillEdit.class);
	/**
	 * Each action id links a list dialog opened here to its branch in closedCallBack. A dialog
	 * opened with any other id falls to the default branch, and its selection is ignored.
	 */
	private static final String SELECT_PAYEEACCTNO_CLOSECALLBACK = "select_payeeacctno_closecallback";
	private static final String SELECTBILLNO_CLOSECALLBACK = "selectBillNo_closeCallBack";
	private static final String SELECT_PAYEEBANKNAME_CLOSECALLBACK = "select_payeebankname_closecallback";
	/**
	 * Fields loaded from a supplier or customer when the payee account is defaulted: the id, plus
	 * the account number and bank of each bank entry row.
	 */
	private static final String BANK_INFO_PROP = "id,entry_bank,entry_bank.bankaccount,entry_bank.bank";
	/**
	 * Debt types whose manually sourced debt rows get a locked surety amount and disabled debt row
	 * buttons in setEntrySuretyAmtEnable.
	 */
	private static List<String> UNEDIT_DEBIT_AMT_BILL_LIST = new ArrayList<>(2);
	static {
		UNEDIT_DEBIT_AMT_BILL_LIST.add("cdm_payablebill_ap_manual");
		UNEDIT_DEBIT_AMT_BILL_LIST.add("cdm_payablebill");
		UNEDIT_DEBIT_AMT_BILL_LIST.add("lc_lettercredit");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The debt bill number is a text field. A click on it opens the debt bill list through
		// showBillF7, not a base-data picker.
		TextEdit srcBillNo = this.getControl("debtbillno");
		// 债务单据选择
		srcBillNo.addClickListener(this);
		BasedataEdit settAccount = this.getControl("settleaccount");
		settAccount.addBeforeF7SelectListener(this);
		BasedataEdit currency = this.getControl("currency");
		currency.addBeforeF7SelectListener(this);
		BasedataEdit finAccount = this.getControl("finaccount");
		finAccount.addBeforeF7SelectListener(this);
		BasedataEdit prdFactory = this.getControl("productfactory");
		prdFactory.addBeforeF7SelectListener(this);
		BasedataEdit referRate = this.getControl("referencerate");
		referRate.addBeforeF7SelectListener(this);
		// 收款账号
		TextEdit payeeBankNo = this.getView().getControl("payeeacctno");
		payeeBankNo.addButtonClickListener(this);
		//收款银行行名
		TextEdit payeeBankName = this.getView().getControl("payeebankname");
		payeeBankName.addButtonClickListener(this);
		// 债务保证金明细
		EntryGrid entry = this.getControl("entry");
		// Only the two entry grids are null-checked. The other controls fetched here are
		// dereferenced directly, so each must exist on the form.
		if (entry != null) {
			entry.addHyperClickListener(this);
		}
		// 授信保证金明细
		EntryGrid entryCredit = this.getControl("entry_credit");
		if (entryCredit != null) {
			entryCredit.addHyperClickListener(this);
		}
		BasedataEdit investVarieties = this.getControl("investvarieties");
		investVarieties.addBeforeF7SelectListener(this);
		// 授信额度单
		BasedataEdit creditBillId = this.getControl("creditbillid");
		creditBillId.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The key of the source control picks the action. Any other key does nothing beyond the
		// base click handling.
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "debtbillno":
				showBillF7();
				break;
			//收款账号
			case "payeeacctno":
				dealAndShowBankInfo();
				break;
			//收款银行行名
			case "payeebankname":
				payeeBankBaseData();
				break;
			default:
				break;
		}
	}

	//银行的基础资料
	private void payeeBankBaseData() {
		// Opens the bank list for single selection, limited to rows with enable 1 and status C.
		// The chosen row's name comes back through payeeBankNameCloseCallBack.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_bebank", false);
		QFilter qFilter = new QFilter("enable", "=", "1").and("status", "=", "C");
		showParameter.getListFilterParameter().getQFilters().add(qFilter);
		showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_PAYEEBANKNAME_CLOSECALLBACK));
		getView().showForm(showParameter);
	}


	/**
	 * Defaults the payee account and bank name from the bank row marked as default on the
	 * counterparty, but only for a supplier or customer. Other counterparty types keep the empty
	 * values that the finorginfo handler cleared just before this call.
	 */
	private void setDefaultAcctBankVal() {
		DynamicObject oppUnit = (DynamicObject) this.getModel().getValue("finorginfo");
		if (EmptyUtil.isNoEmpty(oppUnit)) {
			String oppUnitEntityType = oppUnit.getDataEntityType().getName();
			if (OppUnitTypeEnum.SUPPLIER.getValue().equals(oppUnitEntityType) || OppUnitTypeEnum.CUSTOMER.getValue().equals(oppUnitEntityType)) {
				QFilter qFilter = new QFilter("id", "=", oppUnit.getPkValue());
				qFilter.and("entry_bank.isdefault_bank", "=", "1");
				// The filter asks for this counterparty only when it has a default bank row. When
				// nothing matches, nothing is loaded and the payee fields stay empty.
				DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(oppUnitEntityType, BANK_INFO_PROP, qFilter.toArray());
				if (EmptyUtil.isNoEmpty(entryBankDO)) {
					DynamicObjectCollection entries = entryBankDO.getDynamicObjectCollection("entry_bank");
					// The first row of the returned bank entries is taken as the default bank.
					DynamicObject entry = entries.get(0);
					this.getModel().setValue("payeeacctno", entry.getString("bankaccount"));
					// When the row has no bank, the bank name is set to null instead of failing on
					// the name lookup.
					this.getModel().setValue("payeebankname",EmptyUtil.isEmpty(entry.getDynamicObject("bank"))?null:entry.getDynamicObject("bank").get("name"));
				}
			}
		}
	}


	/**
	 * Writes null to each named field through setValWithoutPropChgEvt, the helper this class uses
	 * wherever a write should not pass through propertyChanged again.
	 */
	private void clearOppInfo(String... fields) {
		for (String field : fields) {
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), field, null);
		}
	}

	//单击F7收款账号
	private void dealAndShowBankInfo() {
		// Counterparty types FINORGINFO and OTHER get no account picker, so a click on the payee
		// account does nothing for them.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String investOrgType = dataEntity.getString("investorgtype");
		if (OppUnitTypeEnum.FINORGINFO.getValue().equals(investOrgType) ||
				OppUnitTypeEnum.OTHER.getValue().equals(investOrgType)) {
			return;
		}
		DynamicObject oppUnit = dataEntity.getDynamicObject("finorginfo");
		// Without a counterparty there is nothing to list.
		if (EmptyUtil.isEmpty(oppUnit))
			return;
		String oppUnitEntityType = oppUnit.getDataEntityType().getName();
		Object oppUnitId = oppUnit.getPkValue();
		Object innerOrgId = null;
		// A supplier or customer linked to an internal org is listed by that org's account banks.
		// Otherwise its own bank rows are used, and an empty bank entry stops here with a tip
		// asking the user to maintain the bank data.
		if (StringUtils.equals(oppUnitEntityType, "bd_supplier")
				|| StringUtils.equals(oppUnitEntityType, "bd_customer")) {
			DynamicObject innerOrg = TmcBusinessBaseHelper.getInternalOrg(oppUnit);

			if (EmptyUtil.isEmpty(innerOrg)) {
				QFilter qFilter = new QFilter("id", "=", oppUnitId);
				DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(oppUnitEntityType,"entry_bank", qFilter.toArray());
				if (EmptyUtil.isEmpty(entryBankDO.getDynamicObjectCollection("entry_bank"))) {
					this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "SuretyBillEdit_14", "tmc-fbd-formplugin", new Object[0]));

					return;
				}
			} else {
				innerOrgId = innerOrg.getPkValue();
			}
		}

		// The list depends on the counterparty's entity. A supplier or customer uses the internal
		// org's accounts when one was found and its own bank rows otherwise; an org uses its own
		// accounts. Any other entity opens the empty parameter created here.
		ListShowParameter lsp = new ListShowParameter();
		switch (oppUnitEntityType) {
			case "bd_supplier":
				if (EmptyUtil.isNoEmpty(innerOrgId)) {
					lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
				} else {
					lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(oppUnitId);
				}
				break;
			case "bd_customer":
				if (EmptyUtil.isNoEmpty(innerOrgId)) {
					lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
				} else {
					lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(oppUnitId);
				}
				break;
			case "bos_org":
				lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(oppUnitId);
				break;
			default:
				break;
		}

		// The selection comes back through closedCallBack to payeeAcctNoCloseCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_PAYEEACCTNO_CLOSECALLBACK);
		lsp.setCloseCallBack(closeCallBack);
		getView().showForm(lsp);
	}

	//收款账号带出的
	private void payeeAcctNoCloseCallBack(ListSelectedRow row) {
		// Repeats the branch choice of dealAndShowBankInfo. The returned row is a bank entry row
		// of a supplier or customer in one case and an account-bank record in the other, so the
		// row must be read the same way it was listed.
		Object entryKey = row.getEntryPrimaryKeyValue();
		DynamicObject oppUnit = getModel().getDataEntity().getDynamicObject("finorginfo");
		String entityName = oppUnit.getDataEntityType().getName();
		DynamicObject innerOrg = null;
		if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
			innerOrg = TmcBusinessBaseHelper.getInternalOrg(oppUnit);
		}
		if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && innerOrg == null) {
			// For a supplier or customer without an internal org, the entry key identifies a bank
			// entry row. The counterparty is loaded by that key, and its bank rows are scanned for
			// the row with the same primary key.
			DynamicObject oppUnitDetail = TmcDataServiceHelper.loadSingle(oppUnit.getDataEntityType().getName(),"id,bankaccount,bank", new QFilter[] { new QFilter("entry_bank.id", "=", entryKey) });
			if (EmptyUtil.isEmpty(oppUnitDetail))
				return;
			DynamicObjectCollection entryBank = oppUnitDetail.getDynamicObjectCollection("entry_bank");

			for (DynamicObject entry : entryBank) {
				if (entry.getPkValue().equals(entryKey)) {
					getModel().setValue("payeeacctno", entry.getString("bankaccount"));
					getModel().setValue("payeebankname",EmptyUtil.isEmpty(entry.getDynamicObject("bank"))?null:entry.getDynamicObject("bank").get("name"));
					return;
				}
			}

		} else if ("bos_org".equals(entityName) || EmptyUtil.isNoEmpty(innerOrg)) {
			// For an org, or for a supplier or customer with an internal org, the primary key is a
			// bd_accountbanks id. Its account number is copied, and a missing bank leaves the bank
			// name unchanged.
			DynamicObject accountBanksDO = TmcDataServiceHelper.loadSingle("bd_accountbanks","id,bank,bankaccountnumber", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
			if (EmptyUtil.isEmpty(accountBanksDO))
				return;
			this.getModel().setValue("payeeacctno", accountBanksDO.getString("bankaccountnumber"));
			DynamicObject bankDO = accountBanksDO.getDynamicObject("bank");
			if (!EmptyUtil.isEmpty(bankDO)) {
				this.getModel().setValue("payeebankname", bankDO.get("name"));
			}
		}
	}

	//收款银行行名带出的
	private void payeeBankNameCloseCallBack(ListSelectedRow row) {
		// The bank name written here is the display name of the selected list row.
		getModel().setValue("payeebankname", row.getName());
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		// Checks posted values before they reach the model. An empty value skips every check.
		Control source = (Control) e.getSource();
		String fieldName = source.getKey();
		Object value = e.getValue();
		if (EmptyUtil.isEmpty(value)) {
			return;
		}
		switch (fieldName) {
			case "expiredate":
				validateExpireDate(e, value, fieldName);
				break;
			case "term":
				// A term in the wrong format is cancelled and the field is redrawn from the model,
				// so the rejected text does not stay on screen.
				boolean rightFormat = TermHelper.isRightFormat(this.getModel(), this.getView(), value.toString());
				if(!rightFormat){
					e.setCancel(true);
					this.getView().updateView(fieldName);
				}
				break;
			default:
				break;

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// A dialog closed without a selection returns no data and changes nothing.
		Object returnData = e.getReturnData();
		if (EmptyUtil.isEmpty(returnData)) {
			return;
		}
		// Every dialog this class opens is a list, so the return data is read as selected rows and
		// only the first row is used.
		ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
		switch (actionId) {
			case SELECTBILLNO_CLOSECALLBACK:
				// 单据帮助返回
				selectBillNoCloseCallBack(selectedRows.get(0));
				break;
			case SELECT_PAYEEACCTNO_CLOSECALLBACK:
				// 收款账号帮助返回
				payeeAcctNoCloseCallBack(selectedRows.get(0));
				break;
			case SELECT_PAYEEBANKNAME_CLOSECALLBACK:
				//收款行名帮助返回
				payeeBankNameCloseCallBack(selectedRows.get(0));
				break;
			default:
				break;
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Each handler adds filters to the picker's list, or cancels the picker with a tip when a
		// field it depends on is empty.
		String fieldName = evt.getProperty().getName();
		switch (fieldName) {
			case "finaccount":
				finAccountF7Filter(evt);
				break;
			case "settleaccount":
				setSettAccountF7Filter(evt);
				break;
			case "productfactory":
				setPrdFactoryF7Filter(evt);
				break;
			case "currency":
				currencyF7Filter(evt);
				break;
			case "referencerate":
				rateF7Filter(evt);
				break;
			case "investvarieties":
				investVarietiesF7Filter(evt);
				break;
			case "creditbillid":
				creditBillIdF7Filter(evt);
				break;
			default:
				break;
		}
	}

	/**
	 * The rate picker needs a currency first, and it lists only rates in that currency.
	 */
	private void rateF7Filter(BeforeF7SelectEvent evt) {
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		if(EmptyUtil.isEmpty(currency)) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请先选择币种。", "SuretyBillEdit_01", "tmc-fbd-formplugin", new Object[0]));
			return;
		}
		ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
		QFilter currQFilter = new QFilter("currency", "=", currency.getPkValue());
		// The interest start date, when present, goes to the list as a custom parameter formatted
		// yyyy-MM-dd.
		Date bizDate = (Date)this.getModel().getValue("intdate");
		if(EmptyUtil.isNoEmpty(bizDate)){
			sp.setCustomParam("PARAM_BIZDATEVAL", DateUtils.formatString(bizDate, "yyyy-MM-dd"));
		}
		// setFilter replaces the list's main filter; the other pickers add to the QFilter list
		// instead.
		sp.getListFilterParameter().setFilter(currQFilter);

	}

	/**
	 * Limits surety varieties to the kind matching the entry that already has rows: credit rows
	 * allow only limit-type varieties, and debt rows allow only non-limit ones. The debt check
	 * runs second, so with both entries filled the non-limit filter wins. With both entries empty,
	 * all varieties are listed.
	 */
	private void investVarietiesF7Filter(BeforeF7SelectEvent evt) {
		DynamicObjectCollection creditEntry = this.getModel().getEntryEntity("entry_credit");
		DynamicObjectCollection debitEntry = this.getModel().getEntryEntity("entry");
		QFilter filter = null;
		if(EmptyUtil.isNoEmpty(creditEntry)) {
			filter = new QFilter("islimitsurety", "=", true);
		}
		if(EmptyUtil.isNoEmpty(debitEntry)) {
			filter = new QFilter("islimitsurety", "=", false);
		}
		if(EmptyUtil.isNoEmpty(filter)) {
			((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
		}
	}

	/**
	 * The credit-limit bill picker needs an org and a limit-type surety variety. It cancels with a
	 * tip when either is missing, then lists only credit bills of the bill's org.
	 */
	private void creditBillIdF7Filter(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (EmptyUtil.isEmpty(org)) {
			this.getView().showTipNotification(ResManager.loadKDString("存款组织不能为空。", "SuretyBillEdit_2", "tmc-fbd-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}
		DynamicObject investVarieties = (DynamicObject) this.getModel().getValue("investvarieties");
		if(EmptyUtil.isEmpty(investVarieties)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“保证金品种”。", "SuretyBillEdit_4", "tmc-fbd-formplugin"));
			evt.setCancel(true);
			return;
		}
		if(!investVarieties.getBoolean("islimitsurety")) {
			this.getView().showTipNotification(ResManager.loadKDString("非额度保证金不能选择授信单。", "SuretyBillEdit_15", "tmc-fbd-formplugin"));
			evt.setCancel(true);
			return;
		}
		QFilter creditFilter = new QFilter("org", "=", org.getPkValue());
		// The logged filters are those present before the org filter is added.
		logger.info("授信额度单的过滤条件是:"+ ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().toString());
		evt.getFormShowParameter().setCustomParam("selectF7", "surety");
		((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(creditFilter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read. Its row index is used by the row-level
		// debt handlers below.
		String fieldName = e.getProperty().getName();
		Object newVal = e.getChangeSet()[0].getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		switch (fieldName) {
			case "intdate":
			case "term":
				// 当起息日期非空，任期不为空时，自动到期日期 = 起息日期+任期
				calExpireDate();
				break;
			case "expiredate":
				// 起息日期非空 且 到期日期非空时，任期 = 到期日期-起息日期
				calTerm();
				// 受影响的字段：起息日期、收益方式：分段、确定利息必录
				String intType = (String) this.getModel().getValue("interesttype");
				String revenueWay = (String) this.getModel().getValue("revenueway");
				setInterestRateMustInput(intType, revenueWay);
				break;
			case "investvarieties":
				// The product is cleared first so that a product of another variety cannot remain.
				// showEntry then switches which entry grid is shown.
				this.getModel().setValue("productfactory", null);
				// 显示不同分录
				SuretyHelper.showEntry(this.getView(), this.getModel());
				break;
			case "productfactory":
				// 保证金基本 ， 默认为 保证金产品的 付息基准 ； 保证金利率类型 ， 默认为 保证金产品 的利率类型，
				Optional.ofNullable((DynamicObject) this.getModel().getValue("productfactory")).ifPresent(factory -> {
					// Runs only when a product is set. Clearing the product leaves the basis and
					// interest type as they were.
					this.getModel().setValue("basis", factory.getString("basis"));
					this.getModel().setValue("interesttype", factory.getString("ratetype"));
				});
				break;
			case "interesttype":
				setMustInputByInterestType();
				break;
			case "revenueway":
				setMustInputByRevenueWay();
				break;
			case "amount":
				// The surplus amount is overwritten with the new amount on every change, including
				// changes that follow manual edits of the surplus.
				this.getModel().setValue("surplusamount", newVal);
				break;
			case "settleaccount":
				// With an account, the currency becomes the account's default currency and stays
				// editable only for a multi-currency account. Without one, the currency is cleared
				// and made editable.
				Object settleAccount = this.getModel().getValue("settleaccount");
				if (EmptyUtil.isNoEmpty(settleAccount)) {
					DynamicObject account = (DynamicObject) settleAccount;
					getModel().setValue("currency", account.getDynamicObject("defaultcurrency").getPkValue());
					getView().setEnable(account.getBoolean("ismulcurrency"), new String[] { "currency" });
				} else {
					getModel().setValue("currency", null);
					getView().setEnable(Boolean.TRUE, new String[] { "currency" });
				}
				break;
			case "finorginfo":
				// Clearing comes first so the default bank values set next are not wiped. Currency
				// is re-enabled because the settle account that may have locked it is cleared too.
				// setFinOther then copies the new counterparty's name.
				clearOppInfo("payeeacctno", "payeebankname","settleaccount", "currency");
				getView().setEnable(Boolean.TRUE, new String[] { "currency" });
				setDefaultAcctBankVal();
				setFinOther();
				break;
			case "investorgtype":
				// Switching the counterparty type removes the counterparty and everything derived
				// from it, then re-registers whether finorginfo is required.
				clearOppInfo("payeeacctno", "payeebankname","settleaccount", "finorginfo","finorgother");
				setInvestOrgMustInput();
				break;
			case "debttype":
				// Clears everything the previous debt bill had put on this row, including the
				// surety amount. The surety amount is then locked only for letter-of-credit rows,
				// whose amount comes from the bill's total surety money.
				TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), rowIndex,
						"debtbillno", "debtbillid", "counterparty", "debtcurrency",
						"debtamt", "suretyamount", "bizno", "debtstartdate", "debtenddate",
						"credit", "creditcurrency", "creditamount");
				this.getView().setEnable(!"lc_lettercredit".equals(newVal), rowIndex, "suretyamount");
				break;
			case "debtbillno": // 债务保证金明细-债务单据编号
				// Clearing the bill number clears the linked details. The surety amount is left
				// out of this list, so a typed amount stays.
				if (EmptyUtil.isEmpty(newVal)) {
					TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), rowIndex,
							"debtbillid", "counterparty", "debtcurrency",
							 "debtamt", "bizno", "debtstartdate", "debtenddate",
							 "credit", "creditcurrency", "creditamount");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 授信组织必录
	 */
	private void setInvestOrgMustInput() {
		// An empty type leaves the required flag as it was. fbd_other makes finorginfo optional,
		// and any other type makes it required.
		Object investOrg = this.getModel().getValue("investorgtype");
		if (EmptyUtil.isEmpty(investOrg)) {
			return;
		}
		if (StringUtils.equals((String) investOrg, PartyTypeEnum.fbd_other.getValue()))
			TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] {"finorginfo"});
		else
			TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] {"finorginfo"});
	}

	private void setFinOther() {
		DynamicObject finOrgInfo = (DynamicObject) this.getModel().getValue("finorginfo");
		// Written through setValWithoutDataChanged, so the copy is not meant to flag the bill as
		// edited.
		TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "finorgother", EmptyUtil.isNoEmpty(finOrgInfo) ? finOrgInfo.getString("name") : null);
	}

	/**
	 * Returns true when a debt row other than rowIndex already holds id. Rows with an empty id are
	 * skipped. Example: rows 0 and 1 hold 7 and 9; picking 9 on row 0 returns true, and picking 9
	 * again on row 1 returns false, because a row's own value is skipped.
	 */
	private boolean haveSelect(Long id, int rowIndex) {
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entry");
		for (int i = 0; i < entryCol.size(); ++i) {
			if (i != rowIndex) {
				DynamicObject entry = entryCol.get(i);
				Long existDebtBillId = entry.getLong("debtbillid");
				if (EmptyUtil.isNoEmpty(existDebtBillId) && id.equals(existDebtBillId))
					return true;
			}
		}
		return false;
	}

	private void selectBillNoCloseCallBack(ListSelectedRow listSelectedRow) {
		// The result is applied to the current row of the debt entry.
		int currRow = this.getModel().getEntryCurrentRowIndex("entry");
		DynamicObject entry = this.getModel().getEntryRowEntity("entry", currRow);
		Object pkId = listSelectedRow.getPrimaryKeyValue();
		// A bill already linked on another row is refused: this row's number is cleared and a tip
		// is shown, and no data is loaded.
		if (haveSelect((Long) pkId, currRow)) {
			this.getModel().setValue("debtbillno", null, currRow);
			this.getView().showTipNotification(ResManager.loadKDString("已选择过该债务单据，请重新选择。", "SuretyBillEdit_11", "tmc-fbd-formplugin"));
			return;
		}
		// The row's debt type is a form id. ProductTypeEnum maps it to the entity from which the
		// full bill is loaded.
		String entityName = entry.getString("debttype");
		ProductTypeEnum enumByFormId = ProductTypeEnum.getEnumByFormId(entityName);
		DynamicObject bizBill = TmcDataServiceHelper.loadSingle(pkId,enumByFormId.getEntity());
		fillDebtEntryInfo(bizBill, entityName, currRow);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		AbstractOperate operate = (AbstractOperate) event.getSource();
		if(StringUtils.equals("newcreditentry", operate.getOperateKey())) {
			// Adding a credit row is cancelled, with a tip, when EmptyUtil treats the current
			// number of credit rows as non-empty. The tip says a surety bill may link only one
			// open credit-limit bill.
			if(EmptyUtil.isNoEmpty(this.getModel().getEntryEntity("entry_credit").size())) {
				this.getView().showTipNotification(ResManager.loadKDString("一笔保证金存入单只能关联一笔未关闭的授信额度单。", "SuretyBillEdit_16", "tmc-fbd-formplugin"));
				event.setCancel(true);
			}
		}
	}

	/**
	 * Fills the map with defaults first: a blank business number, counterparty and currency 0, a
	 * zero amount and no dates, so a handler that skips a key still produces a value. suretyamount
	 * and credit have no default. A type that matches no branch writes only these defaults, plus
	 * the bill's own number and id.
	 */
	private void fillDebtEntryInfo(DynamicObject bizBill, String entityName, int currRow) {
		Map<String, Object> paras = new HashMap<>(16);
		paras.put("bizInfoNo", " ");
		paras.put("counterParty", 0);
		paras.put("debtCurrency", 0);
		paras.put("debtAmt", BigDecimal.ZERO);
		paras.put("startdate", null);
		paras.put("enddate", null);
		if(DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(entityName)) {
			// 信用证
			handleLcLetterCredit(bizBill, paras);
		} else if(DebtBillTypeEnum.CDM_PAYABLEBILL.getValue().equals(entityName)) {
			// 商票
			handleCdmPayableBill(bizBill, paras);
		} else if(DebtBillTypeEnum.CDM_PAYABLEBILL_AP_MANUAL.getValue().equals(entityName)) {
			// 应付票据（手工）
			handleCdmPayableBillApManual(bizBill, paras);
		}
		else if(DebtBillTypeEnum.GM_LETTEROFGUARANTEE.getValue().equals(entityName)) {
			// 保函
			handleGmLetterOfGuarantee(bizBill, paras);
		} else if(DebtBillTypeEnum.CFM_LOANCONTRACT_BL_L.getValue().equals(entityName) || DebtBillTypeEnum.FL_LEASECONTRACTBILL.getValue().equals(entityName)) {
			// 贷款合同，融资租赁合同
			handleCfmFlContract(bizBill, paras);
		}
		this.fillInfo(bizBill, paras, currRow, entityName);
	}

	/**
	 * Writes the bill's number and id and each map value into row currRow. When a credit limit is
	 * present, it looks up one audited, unreleased credit-use record for that limit whose source
	 * bill number equals this bill's number, and copies that record's currency and real amount.
	 * Last, the row's surety status is set from the helper.
	 */
	public void fillInfo(DynamicObject bizBill, Map<String, Object> para, int currRow, String entityName) {
		this.getModel().setValue("debtbillno", bizBill.getString("billno"), currRow);
		this.getModel().setValue("debtbillid", bizBill.getLong("id"), currRow);
		this.getModel().setValue("bizno", para.get("bizInfoNo"), currRow);
		this.getModel().setValue("counterparty", para.get("counterParty"), currRow);
		this.getModel().setValue("debtcurrency", para.get("debtCurrency"), currRow);
		this.getModel().setValue("suretyamount", para.get("suretyamount"), currRow);
		this.getModel().setValue("debtamt", para.get("debtAmt"), currRow);
		this.getModel().setValue("debtstartdate", para.get("startdate"), currRow);
		this.getModel().setValue("debtenddate", para.get("enddate"), currRow);
		this.getModel().setValue("credit", para.get("credit"), currRow);
		// 授信占用单
		if(EmptyUtil.isNoEmpty(para.get("credit"))) {
			QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
			qFilter.and(new QFilter("creditlimit", "=", para.get("credit"))).and(new QFilter("sourcebillno", "=", bizBill.getString("billno")));
			qFilter.and(new QFilter("isrelease", "=", "0"));
			DynamicObject creditUse = QueryServiceHelper.queryOne("cfm_credituse", "currency,realamt", qFilter.toArray());
			if(EmptyUtil.isNoEmpty(creditUse)) {
				this.getModel().setValue("creditcurrency", creditUse.getLong("currency"), currRow);
				this.getModel().setValue("creditamount", creditUse.getBigDecimal("realamt"), currRow);
			}
		}
		// 债务保证金状态
		this.getModel().setValue("suretystatus", SuretyBillHelper.getActDebtBizStatus(bizBill, entityName), currRow);
	}

	/*********************************** DebtEntry Edit ***********************************/
	public void handleLcLetterCredit(DynamicObject bizBill, Map<String, Object> para) {
		// For a letter of credit, the business number is the credit number and the counterparty is
		// the issuing bank, when present.
		para.put("bizInfoNo", bizBill.getString("creditno"));
		DynamicObject bank = bizBill.getDynamicObject("bank");
		if(EmptyUtil.isNoEmpty(bank)) {
			para.put("counterParty", bank.getLong("id"));
		}
		para.put("debtCurrency", bizBill.getDynamicObject("currency").getLong("id"));
		// The debt amount is the amount raised by the upper scale. amountscaleupper is divided by
		// Constants.ONE_HUNDRED to 6 decimal places with half-up rounding, one is added, and the
		// amount is multiplied by that factor. Only this type and the payable bill put a
		// suretyamount into the map.
		para.put("debtAmt", bizBill.getBigDecimal("amount").multiply(BigDecimal.ONE.add(bizBill.getBigDecimal("amountscaleupper")
				.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP))));
		para.put("suretyamount", bizBill.getBigDecimal("totalsuretymoney"));
		para.put("startdate", bizBill.getDate("bizdate"));
		para.put("enddate", bizBill.getDate("validdate"));
		DynamicObject creditLimit = bizBill.getDynamicObject("creditlimit");
		// A bill without a credit limit yields 0L instead of an empty value.
		para.put("credit", EmptyUtil.isNoEmpty(creditLimit) ? creditLimit.getLong("id") : 0L);
	}

	public void handleCdmPayableBill(DynamicObject bizBill, Map<String, Object> para) {
		// For a payable bill, the business number is the draft number, the counterparty is the
		// accepting financial org, and the dates are the issue and draft expiry dates.
		para.put("bizInfoNo", bizBill.getString("draftbillno"));
		DynamicObject accepterFinOrg = bizBill.getDynamicObject("accepterfinorg");
		if(EmptyUtil.isNoEmpty(accepterFinOrg)) {
			para.put("counterParty", accepterFinOrg.getLong("id"));
		}
		para.put("debtCurrency", bizBill.getDynamicObject("currency").getLong("id"));
		para.put("debtAmt", bizBill.getBigDecimal("amount"));
		para.put("suretyamount", bizBill.getBigDecimal("suretymoney"));
		para.put("startdate", bizBill.getDate("issuedate"));
		para.put("enddate", bizBill.getDate("draftbillexpiredate"));
		DynamicObject creditLimit = bizBill.getDynamicObject("creditlimit");
		para.put("credit", EmptyUtil.isNoEmpty(creditLimit) ? creditLimit.getLong("id") : 0L);
	}

	public void handleCdmPayableBillApManual(DynamicObject bizBill, Map<String, Object> para) {
		// Sets no business number, so the blank default stays, and no suretyamount, so fillInfo
		// writes null. The start is the earliest issue date and the end is the latest expiry date
		// across the bill's entryentity rows.
		DynamicObject accepterFinOrg = bizBill.getDynamicObject("accepterfinorg");
		if(EmptyUtil.isNoEmpty(accepterFinOrg)) {
			para.put("counterParty", accepterFinOrg.getLong("id"));
		}
		para.put("debtCurrency", bizBill.getDynamicObject("currency").getLong("id"));
		para.put("debtAmt", bizBill.getBigDecimal("amounttotal"));
		para.put("startdate", this.getEarliestOrLatestEntryDate(bizBill, "issuedate", false));
		para.put("enddate", this.getEarliestOrLatestEntryDate(bizBill, "draftbillexpiredate", true));
		DynamicObject creditLimit = bizBill.getDynamicObject("creditlimit");
		para.put("credit", EmptyUtil.isNoEmpty(creditLimit) ? creditLimit.getLong("id") : 0L);
	}

	public void handleGmLetterOfGuarantee(DynamicObject bizBill, Map<String, Object> para) {
		// A letter of guarantee uses its own bill number as the business number.
		para.put("bizInfoNo", bizBill.getString("billno"));
		DynamicObject finOrgInfo = bizBill.getDynamicObject("finorginfo");
		if(EmptyUtil.isNoEmpty(finOrgInfo)) {
			para.put("counterParty", finOrgInfo.getLong("id"));
		}
		para.put("debtCurrency", bizBill.getDynamicObject("currency").getLong("id"));
		para.put("debtAmt", bizBill.getBigDecimal("amount"));
		para.put("startdate", bizBill.getDate("startdate"));
		para.put("enddate", bizBill.getDate("expiredate"));
		DynamicObject creditLimit = bizBill.getDynamicObject("creditlimit");
		para.put("credit", EmptyUtil.isNoEmpty(creditLimit) ? creditLimit.getLong("id") : 0L);
	}

	public void handleCfmFlContract(DynamicObject bizBill, Map<String, Object> para) {
		para.put("bizInfoNo", bizBill.getString("contractno"));
		// The creditor is read as a plain long id, not as a base-data object like the other types'
		// counterparties.
		para.put("counterParty", bizBill.getLong("creditor"));
		para.put("debtCurrency", bizBill.getDynamicObject("currency").getLong("id"));
		para.put("debtAmt", bizBill.getBigDecimal("amount"));
		para.put("startdate", bizBill.getDate("startdate"));
		para.put("enddate", bizBill.getDate("enddate"));
		DynamicObject creditLimit = bizBill.getDynamicObject("creditlimit");
		para.put("credit", EmptyUtil.isNoEmpty(creditLimit) ? creditLimit.getLong("id") : 0L);
	}


	//返回分录里最大或者最小的日期  max 是否取最大的时间
	private Date getEarliestOrLatestEntryDate(DynamicObject bizBill, String propertyName, boolean max){
		// One bubble pass moves the wanted date to the last slot. With max it swaps when the left
		// date is later, so the latest ends last; without max it swaps when the left date is
		// earlier, so the earliest ends last. Example without max, days 5, 1, 2: 5 and 1 stay, 1
		// and 2 swap, giving 5, 2, 1, and 1 is returned. A single row is returned directly, and no
		// rows give null.
		DynamicObjectCollection dynamicObjects = bizBill.getDynamicObjectCollection("entryentity");
		if(!EmptyUtil.isEmpty(dynamicObjects)){
			if(dynamicObjects.size() == 1){
				return dynamicObjects.get(0).getDate(propertyName);
			}
			Date[] issueDateArr = dynamicObjects.stream().map(e -> e.getDate(propertyName)).collect(Collectors.toList()).toArray(new Date[0]);
			for(int j = 0; j < issueDateArr.length -1; j++){
				Date first = issueDateArr[j];
				Date second = issueDateArr[j+1];
				if((max && first.after(second))
						|| (!max && first.before(second))){
					issueDateArr[j] = second;
					issueDateArr[j+1] = first;
				}
			}
			return issueDateArr[issueDateArr.length-1];
		}
		return null;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Links in the debt grid open the debt bill, and links in the credit grid open the
		// credit-limit bill.
		String fieldName = evt.getFieldName();
		switch (fieldName) {
			case "debtbillno":
				openDebitLayout(evt);
				break;
			case "creditbillid":
				openCreditLayout(evt);
				break;
			default:
				break;
		}
	}

	private void openDebitLayout(HyperLinkClickEvent evt) {
		// Opens the linked debt bill read-only in a new main tab, with the form id taken from the
		// row's debt type. A row without a debt bill id shows a not-found tip, and a negative row
		// index does nothing.
		int rowIndex = evt.getRowIndex();
		if(rowIndex > -1) {
			DynamicObject entry = this.getModel().getEntryRowEntity("entry", rowIndex);
			Long srcBillId = entry.getLong("debtbillid");
			if(EmptyUtil.isNoEmpty(srcBillId)) {
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId(entry.getString("debttype"));
				parameter.setPkId(srcBillId);
				parameter.setStatus(OperationStatus.VIEW);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(parameter);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "SuretyBillEdit_1", "tmc-fbd-formplugin"));
			}
		}
	}

	private void openCreditLayout(HyperLinkClickEvent evt) {
		// Same as openDebitLayout, but the form is always cfm_creditlimit and the id is read from
		// the row's credit bill object.
		int rowIndex = evt.getRowIndex();
		if(rowIndex > -1) {
			DynamicObject creditEntry = this.getModel().getEntryRowEntity("entry_credit", rowIndex);
			Long srcBillId = creditEntry.getDynamicObject("creditbillid").getLong("id");
			if(EmptyUtil.isNoEmpty(srcBillId)) {
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId("cfm_creditlimit");
				parameter.setPkId(srcBillId);
				parameter.setStatus(OperationStatus.VIEW);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(parameter);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "SuretyBillEdit_1", "tmc-fbd-formplugin"));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// The enable and required steps below may write values. The final reset of the changed
		// flag keeps those writes from marking a freshly opened bill as edited.
		super.afterBindData(e);
		// 1、确定利息必录
		setMustInputByInterestType();
		// 2、分段收益必录
		setMustInputByRevenueWay();
		// 3、币种是否可选
		setCurrencyEnable();
		// 4、保证金品种为额度时，显示分录 ； 保证金品种为非额度时，显示 债务保证金分录。
		SuretyHelper.showEntry(this.getView(), this.getModel());
		// 5、手工来源的授信分录不可修改授信额度单
		setIsEnableCreditEntry();
		// 6、授信单位必录
		setInvestOrgMustInput();
		// 7、分录按钮及字段的可编辑性
		setEnable();
		// 8、重置数据变更标记
		this.getModel().setDataChanged(false);
	}

	/**
	 * Debt entry rules run before credit entry rules. Each sets its own toolbar buttons, so the
	 * order does not affect the result.
	 */
	private void setEnable() {
		setEntrySuretyAmtEnable();
		setEntryCreditEnable();
	}

	/**
	 * If any credit row has the HAND source, the add and delete credit-row buttons are disabled;
	 * otherwise they are enabled. Each row's source must be non-null here.
	 */
	private void setEntryCreditEnable() {
		DynamicObjectCollection creditEntries = this.getModel().getEntryEntity("entry_credit");
		boolean isCreditHandFlag = true;
		for(int i = 0; i < creditEntries.size(); i++) {
			DynamicObject creditEntry = creditEntries.get(i);
			String creditSource = creditEntry.getString("creditsource");
			if(creditSource.equals(BillSourceEnum.HAND.getValue())) {
				isCreditHandFlag = false;
			}
		}
		this.getView().setEnable(isCreditHandFlag, "bar_newcreditentry", "bar_deletelimitentry");
	}

	/**
	 * For each row whose source is HAND and whose type is in UNEDIT_DEBIT_AMT_BILL_LIST, the
	 * surety amount is locked. A single such row disables the add, delete and insert buttons for
	 * the whole entry. HAND rows of the manual payable type also lock their debt type.
	 */
	private void setEntrySuretyAmtEnable() {
		DynamicObjectCollection debitEntries = this.getModel().getEntryEntity("entry");
		boolean isCdmHandDebitFlag = true;
		for(int i = 0; i < debitEntries.size(); i++) {
			DynamicObject debitEntry = debitEntries.get(i);
			String suretySource = debitEntry.getString("suretysource");
			String debitType = debitEntry.getString("debttype");
			if(suretySource.equals(BillSourceEnum.HAND.getValue()) && UNEDIT_DEBIT_AMT_BILL_LIST.contains(debitType)) {
				isCdmHandDebitFlag = false;
				this.getView().setEnable(false, i, "suretyamount");
			}
			if(suretySource.equals(BillSourceEnum.HAND.getValue()) && "cdm_payablebill_ap_manual".equals(debitType)) {
				this.getView().setEnable(false, i, "debttype");
			}
		}
		this.getView().setEnable(isCdmHandDebitFlag, "bar_newentry", "bar_deleteentry", "bar_insertentry");
	}

	/**
	 * Credit rows with the HAND source cannot change their credit-limit bill. Rows with an empty
	 * source are skipped.
	 */
	private void setIsEnableCreditEntry() {
		int creditRowCount = this.getModel().getEntryRowCount("entry_credit");
		for(int i =0;i<creditRowCount;i++) {
			String creditSource =  (String) this.getModel().getValue("creditsource", i);
			if(EmptyUtil.isEmpty(creditSource)) {
				continue;
			}
			if(StringUtils.equals(BillSourceEnum.HAND.getValue(), creditSource)) {
				this.getView().setEnable(false, i, "creditbillid");
			}
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		// A copy drops the revenue, rate-adjustment, debt and credit entries, so it links none of
		// the source's debt or credit bills. The expiry date is then recomputed from the copied
		// term and start date.
		super.afterCopyData(e);
		this.getModel().deleteEntryData("revenue_entry");
		this.getModel().deleteEntryData("rateadjust_entry");
		this.getModel().deleteEntryData("entry");
		this.getModel().deleteEntryData("entry_credit");
		calExpireDate();
	}

	private void showBillF7() {
		// Opening the debt bill list needs an org and the current row's debt type. Either one
		// missing ends with a tip.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (EmptyUtil.isEmpty(org)) {
			this.getView().showTipNotification(ResManager.loadKDString("存款组织不能为空。", "SuretyBillEdit_2", "tmc-fbd-formplugin", new Object[0]));
			return;
		}
		DynamicObject entry = this.getModel().getEntryRowEntity("entry", this.getModel().getEntryCurrentRowIndex("entry"));
		String formId = entry.getString("debttype");
		if (EmptyUtil.isEmpty(formId)) {
			this.getView().showTipNotification(ResManager.loadKDString("债务单据类型不能为空。", "SuretyBillEdit_3", "tmc-fbd-formplugin",new Object[0]));
			return;
		}
		ListShowParameter lsp = ShowFormHelper.createShowListForm(formId, false, 2);
		// ismergerows is set to false for the opened list.
		lsp.setCustomParam("ismergerows", Boolean.FALSE);
		// 单据的业务状态是：已审核
		QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		if(DebtBillTypeEnum.GM_LETTEROFGUARANTEE.getValue().equals(formId)) {
			// 保函
			qFilter.and("applyorg", "=", org.getPkValue());
		} else if(DebtBillTypeEnum.CDM_PAYABLEBILL.getValue().equals(formId)) {
			// 商票
			qFilter.and("company", "=", org.getPkValue());
		} else if(DebtBillTypeEnum.CDM_PAYABLEBILL_AP_MANUAL.getValue().equals(formId)) {
			// 应付票据（手工）
			qFilter.and(QFilter.of("1=2"));
		} else if(DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(formId)) {
			// 信用证
			qFilter.and("org", "=", org.getPkValue());
			// 存在保证金担保方式的单据
			// 投保比例>0
			qFilter.and("guarantee", "like", "%" + GuaranteeWayEnum.ENSUAMT.getNumberValue() + "%");
			qFilter.and("promisrate", ">", Constants.ZERO);
		} else {
			qFilter.and("org", "=", org.getPkValue());
		}
		// 添加债务保证金信息过滤条件
		qFilter.and(getRelatedSuretyFilter(formId));
		// 按单据类型添加业务状态过滤条件
		addStatusFilter(formId, qFilter);
		lsp.getListFilterParameter().getQFilters().add(qFilter);
		logger.info("show的单据布局是"+ formId +"过滤条件是:" + lsp.getListFilterParameter().getQFilters());
		CloseCallBack closeCallBack = new CloseCallBack(this, SELECTBILLNO_CLOSECALLBACK);
		lsp.setCloseCallBack(closeCallBack);
		this.getView().showForm(lsp);
	}

	private QFilter getRelatedSuretyFilter(String formId) {
		// Queries every surety bill that has a debt row of this type, including this bill once
		// saved, then builds an id-not-in filter from the distinct linked debt bill ids. The first
		// filter is used only for that query and is replaced before returning.
		QFilter relateSuretyFilter = new QFilter("entry", "is not null", null).and("entry.debttype", "=", formId);
		// 查询已关联该类型债务单据的保证金单
		DynamicObjectCollection relatedSureties = QueryServiceHelper.query("fbd_suretybill", "entry.debtbillid", new QFilter[] { relateSuretyFilter });
		// 获取 debtbillid 字段的 id值，并转化成列表
		List<Long> relatedSuretyIds = relatedSureties.stream().map((d) -> d.getLong("entry.debtbillid")).distinct().collect(Collectors.toList());
		// 排除已被保证金单关联的债务单据
		relateSuretyFilter = new QFilter("id", "not in", relatedSuretyIds);
		return relateSuretyFilter;
	}

	/**
	 * Adds the business-status condition for each type. The manual payable type adds nothing,
	 * because the 1=2 condition already empties its list.
	 */
	private void addStatusFilter(String formId, QFilter qFilter) {
		//1.信用证：登记成功
		if(DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(formId)) {
			qFilter.and("creditstatus", "=", "done_register");
		} else if(DebtBillTypeEnum.GM_LETTEROFGUARANTEE.getValue().equals(formId)) {
			//2.保函：已登记
			qFilter.and("bizstatus","=","registered");
		} else if(DebtBillTypeEnum.CDM_PAYABLEBILL_AP_MANUAL.getValue().equals(formId)) {
			//应付票据（手工） 禁止选择
		} else if(DebtBillTypeEnum.CFM_LOANCONTRACT_BL_L.getValue().equals(formId)) {
			//贷款合同 ： 已确认 and 未关闭 and 债权人类型非结算中心 and 贷款类型为 loan 或 sl
			qFilter.and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())
				.and("contractstatus", "!=", LoanContractStatusEnum.CLOSED.getValue())
				.and("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue()).and(new QFilter("loantype", "=", "loan")
					.or("loantype", "=", "sl"));
		} else if(DebtBillTypeEnum.FL_LEASECONTRACTBILL.getValue().equals(formId)) {
			//融资租赁合同 ： 已确认 and 贷款类型为融资租赁 and 未关闭
			qFilter.and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())
				.and("loanType", "=", "finlease")
				.and("contractstatus", "!=", LoanContractStatusEnum.CLOSED.getValue());
		} else {
			//其他单据：票据登记状态为“已登记” and 票据推送状态为“推送成功”
			qFilter.and(new QFilter("draftbillstatus", "=", "registered"));
			// Any type not named above, including the payable bill, needs a registered draft whose
			// transfer status is success.
			qFilter.and("draftbilltranstatus", "=", "success");
		}
	}

	/**
	 * Products are limited to the chosen surety variety. Without a variety, the picker is
	 * cancelled with a tip.
	 */
	private void setPrdFactoryF7Filter(BeforeF7SelectEvent e) {
		DynamicObject investVar = (DynamicObject) this.getModel().getValue("investvarieties");
		if (EmptyUtil.isEmpty(investVar)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“保证金品种”。", "SuretyBillEdit_4", "tmc-fbd-formplugin"));
			e.setCancel(true);
			return;
		}
		QFilter qFilter = new QFilter("investvarieties", "=", investVar.getPkValue());
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
	}

	/**
	 * A null filter means getOrgFilter has already cancelled the picker and shown a tip. Settle
	 * accounts must also belong to the bank chosen as counterparty.
	 */
	private void setSettAccountF7Filter(BeforeF7SelectEvent e) {
		QFilter qFilter = getOrgFilter(e);
		if (qFilter == null)return;
		DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorginfo");
		if (EmptyUtil.isEmpty(finOrg)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“存款机构”。", "SuretyBillEdit_5", "tmc-fbd-formplugin"));
			e.setCancel(true);
			return;
		}
		//开户银行必须等于当前所选的存款机构
		qFilter.and("bank", "=", finOrg.getPkValue());
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
	}

	/**
	 * Limits currencies to those set on the settle account's multi-value currency field. Without
	 * an account, no filter is added and all currencies are listed.
	 */
	private void currencyF7Filter(BeforeF7SelectEvent e) {
		DynamicObject acctBank = (DynamicObject) this.getModel().getValue("settleaccount");
		if (EmptyUtil.isNoEmpty(acctBank)) {
			DynamicObjectCollection currencys = acctBank.getDynamicObjectCollection("currency");
			List<Long> currencyIds = currencys.stream().map((o) -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
			QFilter qFilter = new QFilter("id", "in", currencyIds);
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
		}
	}

	/**
	 * Financial accounts are limited by the org's account-bank filter only.
	 */
	private void finAccountF7Filter(BeforeF7SelectEvent e) {
		QFilter qFilter = getOrgFilter(e);
		if (qFilter == null) return;
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
	}

	/**
	 * Returns the helper's account-bank filter for the bill's org. Without an org, it cancels the
	 * picker with a tip and returns null, and callers stop on null.
	 */
	private QFilter getOrgFilter(BeforeF7SelectEvent e) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (EmptyUtil.isEmpty(org)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“存款组织”。", "SuretyBillEdit_7", "tmc-fbd-formplugin", new Object[0]));
			e.setCancel(true);
			return null;
		}
		return TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
	}

	/**
	 * 按利率类型设置必录，并清空不适用的利率字段
	 */
	private void setMustInputByInterestType() {
		// Re-registers the required rate fields, then clears the fields that do not apply: a float
		// type clears the fixed rate, and any other type, including empty, clears the reference
		// rate, rate sign and float point.
		String intType = (String) this.getModel().getValue("interesttype");
		String revenueWay = (String) this.getModel().getValue("revenueway"); //收益方式
		this.setInterestRateMustInput(intType,revenueWay);
		if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), intType)) {
			TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), "interestrate");
		} else {
			TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), "referencerate", "ratesign", "ratefloatpoint");
		}
	}

	/**
	 * All three rules need the stage revenue way. With a fixed type and an expiry date, the fixed
	 * rate is required; with a float type and an expiry date, the reference rate is required; with
	 * no expiry date, the demand rate is required whatever the type. Example: stage, float, no
	 * expiry date, so only demandrate is required.
	 */
	private void setInterestRateMustInput(String intType,String revenueWay) {
		Date expireDate = (Date) this.getModel().getValue("expiredate");
		// 利率类型：固定利率 ， 且到期日期不为空 ， 收益方式：分段，确定利率必录 ， 否则为非必录。
		TmcViewInputHelper.registerMustInput(this.getView(), StringUtils.equals(InterestTypeEnum.FIXED.getValue(), intType) &&
				EmptyUtil.isNoEmpty(expireDate) && RevenueWayEnum.STAGE.getValue().equals(revenueWay), new String[] { "interestrate" });

		//收益方式“分段”时，到期日期为空时，活期利率必录,到期日期不为空时，活期利率非必录
		TmcViewInputHelper.registerMustInput(this.getView(),
				EmptyUtil.isEmpty(expireDate)
						&& RevenueWayEnum.STAGE.getValue().equals(revenueWay)
				, new String[] { "demandrate" });

		//浮动利率：收益方式“分段”时，到期日期不为空，行情利率必录，如果到期日期为空，该字段非必录。
		TmcViewInputHelper.registerMustInput(this.getView(),
				StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), intType) &&
						EmptyUtil.isNoEmpty(expireDate) && RevenueWayEnum.STAGE.getValue().equals(revenueWay), new String[] { "referencerate" });

	}

	/**
	 * The stage way makes the plan, interest type, demand rate and basis required, and any other
	 * way makes them optional. The rate rules are then re-registered.
	 */
	private void setMustInputByRevenueWay() {
		String revenueWay = (String) this.getModel().getValue("revenueway"); //收益方式
		// 如果收益方式是 分段收益 ，那么 ： 收益计划类型、利率类型、活期利率、保证金基本 必填
		TmcViewInputHelper.registerMustInput(this.getView(), RevenueWayEnum.STAGE.getValue().equals(revenueWay),
				new String[] { "revenueplan", "interesttype", "demandrate", "basis" });
		String intType = (String) this.getModel().getValue("interesttype");
		this.setInterestRateMustInput(intType,revenueWay);
		if (RevenueWayEnum.NOREVENUE.getValue().equals(revenueWay)) {
			// 无收益情况下，不能录入分段的信息，需要清空
			TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(),
					"revenueplan", "interesttype", "interestrate",
					"referencerate", "demandrate", "ratesign", "ratefloatpoint", "basis", "rateadjuststyle");
		} else {
			// Every way other than no revenue, including an empty way, resets the rate adjust
			// style to DEADLINE.
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rateadjuststyle", RateAdjustStyleEnum.DEADLINE.getValue());
		}
	}

	/**
	 * 当起息日期非空，期限不为空者，自动计算到期日期 到期日期=起息日期+期限
	 */
	private void calExpireDate() {
		// Expiry date = start date + term, computed by TermHelper from the term text.
		String term = (String) this.getModel().getValue("term");
		Date intDate = (Date) this.getModel().getValue("intdate");
		// With either value missing, the expiry date is cleared through setValue, unlike the
		// computed path below.
		if (EmptyUtil.isAnyoneEmpty(term, intDate)) {
			getModel().setValue("expiredate", null);
			return;
		}
		// 计算日期
		Date expireDate = TermHelper.getDateByBaseDate4ymd(term, intDate);
		// The computed date is written through setValWithoutPropChgEvt, not setValue as in the
		// empty case above.
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", expireDate);

		// 受影响的字段：起息日期、收益方式：分段、确定利息必录
		String intType = (String) this.getModel().getValue("interesttype");
		String revenueWay = (String) this.getModel().getValue("revenueway");
		// The required flags depend on whether an expiry date exists, so they are re-registered
		// after it changes.
		setInterestRateMustInput(intType, revenueWay);
	}

	/**
	 * 起息日期非空 且 到期日期非空时 任期=  到期日期-起息日期
	 */
	private void calTerm() {
		// Term = expiry date − start date, taken from TermHelper.callTermLargeEqualZore. When
		// either date is missing, the term is cleared through setValue.
		Date expireDate = (Date) this.getModel().getValue("expiredate");
		Date intDate = (Date) this.getModel().getValue("intdate");
		if (EmptyUtil.isAnyoneEmpty(intDate, expireDate)) {
			this.getModel().setValue("term", null);
			return;
		}
		//保证金期限输出不能小于0
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", TermHelper.callTermLargeEqualZore(intDate, expireDate));
	}

	/**
	 *  校验到期日期必须大于起息日期
	 */
	private void validateExpireDate(BeforeFieldPostBackEvent e, Object value, String fieldName) {
		// Parses the posted text as yyyy-MM-dd. An expiry on or before the start date is cancelled
		// and redrawn from the model; an expiry on the same day as the start is rejected too. With
		// either date missing, no check runs.
		Date expireDate = DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");
		Date intDate = (Date) this.getModel().getValue("intdate");
		if (EmptyUtil.isAnyoneEmpty(intDate, expireDate))
			return;
		if (expireDate.compareTo(intDate) <= 0) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("到期日期必须大于保证金起息日。", "SuretyBillEdit_9", "tmc-fbd-formplugin"));
			this.getView().updateView(fieldName);
		}
	}

	/**
	 * 结算账户启用多币种：可选
	 * 结算账户禁用多币种：不可选
	 */
	private void setCurrencyEnable() {
		// Currency is disabled in view status. Otherwise it follows the settle account's
		// multi-currency flag, and it is enabled when no account is set.
		Boolean enable = Boolean.FALSE;
		if (!OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
			Object settleAccount = this.getModel().getValue("settleaccount");
			if (EmptyUtil.isNoEmpty(settleAccount)) {
				enable = ((DynamicObject) settleAccount).getBoolean("ismulcurrency");
			} else {
				enable = Boolean.TRUE;
			}
		}
		this.getView().setEnable(enable, new String[] { "currency" });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult opResult = args.getOperationResult();
		// After a successful submit the form runs refresh to reload the bill. A failed submit
		// leaves the form as it is.
		if ("submit".equals(operateKey)) {
			if (opResult.isSuccess()) {
				getView().invokeOperation("refresh");
			}
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// 导入数据后，重新设置必录并计算期限
		setMustInputByRevenueWay();
		// Runs after setMustInputByRevenueWay. The term is rebuilt from the imported dates,
		// replacing any imported term; with either date missing, the term is cleared.
		calTerm();
	}

}
