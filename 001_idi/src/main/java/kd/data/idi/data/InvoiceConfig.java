/*
 * Holds one invoice-check configuration: a switch for each built-in check, a deduction percentage
 * per check, the names of bill fields the checks read, custom rule groups, an optional custom
 * parameter object and a start condition. extractProperties gathers every bill field name these
 * settings depend on into a caller-supplied set, so the caller can load those fields before
 * running checks. validate rejects a configuration that enables nothing or whose custom rules fail
 * their own validation. The no-invoice tip is kept both as plain text and as a localized value,
 * and the getters prefer the localized one.
 */
package kd.data.idi.data;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class InvoiceConfig {
	
	/**
	 * Switch for the cross-year reimbursement check; validate counts it as one of the built-in
	 * checks.
	 */
	private boolean crossOneYear;

	/**
	 * Bill field name added to the required field set by extractProperties when it is non-null.
	 */
	private String requestDateField;

	private Date fromDate;

	private boolean isCertifiedOfInvoice;

	private boolean isDuplicate;

	private String companyFieldName;

	private boolean isCheckInvoiceHeader;

	private boolean isBuyerTaxCode;

	private boolean isCompletedOfSalerInfo;

	private boolean isCompletedOfBuyerInfo;

	private boolean isCompletedOfStamp;

	private boolean isFullAmountOfAllInvoices;

	private boolean isContinuousNumber;

	/**
	 * Boxed, so it may be null when no range was configured; callers unboxing it must handle that.
	 */
	private Integer numberRange;

	/**
	 * Bill field name; unlike the other field names it is skipped in extractProperties when empty
	 * as well as when null.
	 */
	private String serialNoField;

	private String amountFieldName;

	private IDICondition idiCondition;

	private List<DeductionGradeConfig> deductionGradeConfigList;

	/**
	 * Each deduction percentage defaults to 0 until a setter assigns one.
	 */
	private int crossOneYearDeductionGradePercent = 0;

	private int certifiedOfInvoiceDeductionGradePercent = 0;

	private int duplicateDeductionGradePercent = 0;

	private int checkInvoiceHeaderDeductionGradePercent = 0;

	private int buyerTaxCodeDeductionGradePercent = 0;

	private int completedOfSalerInfoDeductionGradePercent = 0;

	private int completedOfBuyerInfoDeductionGradePercent = 0;

	private int completedOfStampDeductionGradePercent = 0;

	private int fullAmountOfAllInvoicesDeductionGradePercent = 0;

	private int continuousNumberGradePercent = 0;

	/**
	 * Groups of custom decision rules; null and empty are treated alike by validate.
	 */
	private List<InvoiceConfigCustom> customList;

	private String noInvoiceTip;

	/**
	 * Localized form of the no-invoice tip; when set it takes priority over noInvoiceTip in both
	 * getters.
	 */
	private LocaleString localNoInvoiceTip;

	/**
	 * Stored flag only; extractProperties still reads customInvoiceParam whenever that object is
	 * non-null, whatever this flag says.
	 */
	private boolean useCustomInvoiceParam;

	private CustomInvoiceParam customInvoiceParam;

	private IDICondition startCondition;

	public boolean isCrossOneYear() {
		return crossOneYear;
	}

	public void setCrossOneYear(boolean crossOneYear) {
		this.crossOneYear = crossOneYear;
	}

	public String getRequestDateField() {
		return requestDateField;
	}

	public void setRequestDateField(String requestDateField) {
		this.requestDateField = requestDateField;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public boolean isCertifiedOfInvoice() {
		return isCertifiedOfInvoice;
	}

	public boolean isDuplicate() {
		return isDuplicate;
	}

	public void setDuplicate(boolean duplicate) {
		isDuplicate = duplicate;
	}

	public boolean isCheckInvoiceHeader() {
		return isCheckInvoiceHeader;
	}

	public void setCheckInvoiceHeader(boolean checkInvoiceHeader) {
		isCheckInvoiceHeader = checkInvoiceHeader;
	}

	public boolean isBuyerTaxCode() {
		return isBuyerTaxCode;
	}

	public void setBuyerTaxCode(boolean buyerTaxCode) {
		isBuyerTaxCode = buyerTaxCode;
	}

	public void setCertifiedOfInvoice(boolean certifiedOfInvoice) {
		isCertifiedOfInvoice = certifiedOfInvoice;
	}

	public boolean isCompletedOfSalerInfo() {
		return isCompletedOfSalerInfo;
	}

	public void setCompletedOfSalerInfo(boolean completedOfSalerInfo) {
		isCompletedOfSalerInfo = completedOfSalerInfo;
	}

	public boolean isCompletedOfBuyerInfo() {
		return isCompletedOfBuyerInfo;
	}

	public void setCompletedOfBuyerInfo(boolean completedOfBuyerInfo) {
		isCompletedOfBuyerInfo = completedOfBuyerInfo;
	}

	public boolean isCompletedOfStamp() {
		return isCompletedOfStamp;
	}

	public void setCompletedOfStamp(boolean completedOfStamp) {
		isCompletedOfStamp = completedOfStamp;
	}

	public List<InvoiceConfigCustom> getCustomList() {
		return customList;
	}

	public void setCustomList(List<InvoiceConfigCustom> customList) {
		this.customList = customList;
	}

	public String getCompanyFieldName() {
		return companyFieldName;
	}

	public void setCompanyFieldName(String companyFieldName) {
		this.companyFieldName = companyFieldName;
	}

	public boolean isFullAmountOfAllInvoices() {
		return isFullAmountOfAllInvoices;
	}

	public void setFullAmountOfAllInvoices(boolean fullAmountOfAllInvoices) {
		isFullAmountOfAllInvoices = fullAmountOfAllInvoices;
	}

	public boolean isContinuousNumber() {
		return isContinuousNumber;
	}

	public void setContinuousNumber(boolean continuousNumber) {
		isContinuousNumber = continuousNumber;
	}

	public Integer getNumberRange() {
		return numberRange;
	}

	public void setNumberRange(Integer numberRange) {
		this.numberRange = numberRange;
	}

	public String getAmountFieldName() {
		return amountFieldName;
	}

	public void setAmountFieldName(String amountFieldName) {
		this.amountFieldName = amountFieldName;
	}

	public IDICondition getIdiCondition() {
		return idiCondition;
	}

	public void setIdiCondition(IDICondition idiCondition) {
		this.idiCondition = idiCondition;
	}

	public List<DeductionGradeConfig> getDeductionGradeConfigList() {
		return deductionGradeConfigList;
	}

	public void setDeductionGradeConfigList(List<DeductionGradeConfig> deductionGradeConfigList) {
		this.deductionGradeConfigList = deductionGradeConfigList;
	}

	public int getCrossOneYearDeductionGradePercent() {
		return crossOneYearDeductionGradePercent;
	}

	public void setCrossOneYearDeductionGradePercent(int crossOneYearDeductionGradePercent) {
		this.crossOneYearDeductionGradePercent = crossOneYearDeductionGradePercent;
	}

	public int getCertifiedOfInvoiceDeductionGradePercent() {
		return certifiedOfInvoiceDeductionGradePercent;
	}

	public void setCertifiedOfInvoiceDeductionGradePercent(int certifiedOfInvoiceDeductionGradePercent) {
		this.certifiedOfInvoiceDeductionGradePercent = certifiedOfInvoiceDeductionGradePercent;
	}

	public int getDuplicateDeductionGradePercent() {
		return duplicateDeductionGradePercent;
	}

	public void setDuplicateDeductionGradePercent(int duplicateDeductionGradePercent) {
		this.duplicateDeductionGradePercent = duplicateDeductionGradePercent;
	}

	public int getCheckInvoiceHeaderDeductionGradePercent() {
		return checkInvoiceHeaderDeductionGradePercent;
	}

	public void setCheckInvoiceHeaderDeductionGradePercent(int checkInvoiceHeaderDeductionGradePercent) {
		this.checkInvoiceHeaderDeductionGradePercent = checkInvoiceHeaderDeductionGradePercent;
	}

	public int getBuyerTaxCodeDeductionGradePercent() {
		return buyerTaxCodeDeductionGradePercent;
	}

	public void setBuyerTaxCodeDeductionGradePercent(int buyerTaxCodeDeductionGradePercent) {
		this.buyerTaxCodeDeductionGradePercent = buyerTaxCodeDeductionGradePercent;
	}

	public int getCompletedOfSalerInfoDeductionGradePercent() {
		return completedOfSalerInfoDeductionGradePercent;
	}

	public void setCompletedOfSalerInfoDeductionGradePercent(int completedOfSalerInfoDeductionGradePercent) {
		this.completedOfSalerInfoDeductionGradePercent = completedOfSalerInfoDeductionGradePercent;
	}

	public int getCompletedOfBuyerInfoDeductionGradePercent() {
		return completedOfBuyerInfoDeductionGradePercent;
	}

	public void setCompletedOfBuyerInfoDeductionGradePercent(int completedOfBuyerInfoDeductionGradePercent) {
		this.completedOfBuyerInfoDeductionGradePercent = completedOfBuyerInfoDeductionGradePercent;
	}

	public int getCompletedOfStampDeductionGradePercent() {
		return completedOfStampDeductionGradePercent;
	}

	public void setCompletedOfStampDeductionGradePercent(int completedOfStampDeductionGradePercent) {
		this.completedOfStampDeductionGradePercent = completedOfStampDeductionGradePercent;
	}

	public int getFullAmountOfAllInvoicesDeductionGradePercent() {
		return fullAmountOfAllInvoicesDeductionGradePercent;
	}

	public void setFullAmountOfAllInvoicesDeductionGradePercent(int fullAmountOfAllInvoicesDeductionGradePercent) {
		this.fullAmountOfAllInvoicesDeductionGradePercent = fullAmountOfAllInvoicesDeductionGradePercent;
	}

	public int getContinuousNumberGradePercent() {
		return continuousNumberGradePercent;
	}

	public void setContinuousNumberGradePercent(int continuousNumberGradePercent) {
		this.continuousNumberGradePercent = continuousNumberGradePercent;
	}

	/**
	 * Returns the plain tip only when no localized tip exists; otherwise it returns the localized
	 * object's string form.
	 */
	public String getNoInvoiceTip() {
		if (localNoInvoiceTip == null) {
			return noInvoiceTip;
		}
		return localNoInvoiceTip.toString();
	}

	public void setNoInvoiceTip(String noInvoiceTip) {
		this.noInvoiceTip = noInvoiceTip;
	}

	/**
	 * With no localized tip, builds a new zh_CN LocaleString from the plain tip, using "" when
	 * that is null, so the result is never null; the built object is not stored, so changes made
	 * to it are lost.
	 */
	public LocaleString getLocalNoInvoiceTip() {
		if (localNoInvoiceTip == null) {
			return new LocaleString(Lang.zh_CN.toString(),noInvoiceTip==null?"":noInvoiceTip);
		}
		return localNoInvoiceTip;
	}

	public void setLocalNoInvoiceTip(LocaleString localNoInvoiceTip) {
		this.localNoInvoiceTip = localNoInvoiceTip;
	}

	/**
	 * Adds field names into the caller's set rather than returning a new one, so repeated calls or
	 * several configs can share one set and duplicates collapse.
	 */
	public void extractProperties(Set<String> varSet, String billType) {
		// Only a null check here, so an empty-string field name is still added, unlike the
		// serial-number field below.
		if (this.getAmountFieldName() != null) {
			varSet.add(this.getAmountFieldName());
		}
		if (this.getCompanyFieldName() != null) {
			varSet.add(this.getCompanyFieldName());
		}
		if (this.getRequestDateField() != null) {
			varSet.add(this.getRequestDateField());
		}

		// Null custom lists and null rule lists are skipped; each rule's condition receives
		// billType both as the entity and as a one-element array.
		List<InvoiceConfigCustom> customList = this.getCustomList();
		if (customList != null) {
			for (InvoiceConfigCustom item : customList) {
				if (item.getRuleList() != null) {
					for (InvoiceDecisionRule rule : item.getRuleList()) {
						if (rule.getCondition() != null) {
							rule.getCondition().extractProperties(varSet, billType, new String[]{billType});
						}
					}
				}
			}
		}

		// Called whenever the object exists, independent of useCustomInvoiceParam.
		if (customInvoiceParam != null) {
			customInvoiceParam.extractProperties(varSet);
		}
		
		if (StringUtils.isNotEmpty(this.getSerialNoField())) {
			varSet.add(this.getSerialNoField());
		}
		
		// The start condition contributes its fields in the same way as the custom rule
		// conditions.
		if (this.getStartCondition() != null) {
			this.getStartCondition().extractProperties(varSet, billType, new String[]{billType});
		}
	}

	public boolean isUseCustomInvoiceParam() {
		return useCustomInvoiceParam;
	}

	public void setUseCustomInvoiceParam(boolean useCustomInvoiceParam) {
		this.useCustomInvoiceParam = useCustomInvoiceParam;
	}

	public CustomInvoiceParam getCustomInvoiceParam() {
		return customInvoiceParam;
	}

	public void setCustomInvoiceParam(CustomInvoiceParam customInvoiceParam) {
		this.customInvoiceParam = customInvoiceParam;
	}

	public IDICondition getStartCondition() {
		return startCondition;
	}

	public void setStartCondition(IDICondition startCondition) {
		this.startCondition = startCondition;
	}

	public String getSerialNoField() {
		return serialNoField;
	}

	public void setSerialNoField(String serialNoField) {
		this.serialNoField = serialNoField;
	}

	/**
	 * Starts as passing and only ever flips to false, so one failing rule decides the result.
	 */
	public boolean validate(){
		boolean ispass = true;
		// True only when all nine listed check flags are off.
		boolean noPrepare = !crossOneYear && !isCertifiedOfInvoice && !isDuplicate && !isCheckInvoiceHeader
				&& !isBuyerTaxCode && !isCompletedOfSalerInfo && !isCompletedOfBuyerInfo && !isFullAmountOfAllInvoices
				&& !isContinuousNumber;
		boolean noCustom = CollectionUtils.isEmpty(customList);

		// Example: all flags false and customList null gives false; one flag true and customList
		// empty skips both branches and gives true.
		if (noPrepare && noCustom) {
			ispass = false;
		} else if (CollectionUtils.isNotEmpty(customList)) {
			for (InvoiceConfigCustom invoiceConfigCustom : customList) {
				List<InvoiceDecisionRule> ruleList = invoiceConfigCustom.getRuleList();
				if (CollectionUtils.isNotEmpty(ruleList)) {
					for (InvoiceDecisionRule rule : ruleList) {
						if (!rule.validate()) {
							ispass = false;
							// Leaves only the current group's rule loop; later groups are still
							// checked, but ispass cannot return to true.
							break;
						}
					}
				}
			}
		}
		return ispass;
	}
}
