/*
 * Defines the fixed set of built-in invoice check items, each pairing a lowercase-camel type key
 * with two localized texts: a short description and a longer tip. The texts are held as bridge
 * objects and only resolved when a getter is called, so the returned strings follow the language
 * active at that moment. The static lookup maps a stored type key back to its description for
 * display.
 */
package kd.data.idi.data;

public enum InvoiceCheckItemType {
	/**
	 * Each constant passes its type key, then a description bridge, then a tip bridge; every
	 * bridge carries the source text, a resource key and the resource project name used for the
	 * lookup.
	 */
	VERIFICATION_AUTHENTICITY("verificationAuthenticity", new IDIEnumLoadKDStringBridge(
			"发票真伪查验", "InvoiceCheckItemType_0", "data-idi-formplugin"), new IDIEnumLoadKDStringBridge("支持检查的票据范围：机动车发票、"
			+ "增值税专票、增值税普票、二手车票、通行费发票、全电专票、全电普票、完税证明、财政电子票据。查验状态不通过时为假发票。", "InvoiceCheckItemType_9", "data-idi-formplugin")),
	INVOICE_REUSABLE("invoiceReusable", new IDIEnumLoadKDStringBridge(
			"发票是否存在重复使用", "InvoiceCheckItemType_1","data-idi-formplugin"), new IDIEnumLoadKDStringBridge("支持检查的票据范围：机动车发票、"
			+ "火车票、客运票、飞机发票、增值税专票、增值税普票、的士票、通用机打发票、二手车票、定额发票、过路过桥发票、通行费发票、"
			+ "全电专票、全电普票、完税证明、财政电子票据。", "InvoiceCheckItemType_10", "data-idi-formplugin")),
	INVOICE_TITLE_INSPECTION("invoiceTitleInspection", new IDIEnumLoadKDStringBridge(
			"发票抬头查验", "InvoiceCheckItemType_2", "data-idi-formplugin"),new IDIEnumLoadKDStringBridge("支持检查的票据范围：机动车发票、"
					+ "增值税专票、增值税普票、通用机打发票、二手车票、全电专票、全电普票、完税证明、财政电子票据。其中，组织数据取的是业务单元对应的公司名称。", "InvoiceCheckItemType_11", "data-idi-formplugin")),
	BUYER_TAX_IDENTIFICATION_NUMBER("buyerTaxIdentificationNumber", new IDIEnumLoadKDStringBridge(
			"发票购方纳税识别号", "InvoiceCheckItemType_3", "data-idi-formplugin"), new IDIEnumLoadKDStringBridge("支持检查的票据范围：机动车发票、"
			+ "增值税专票、增值税普票、通用机打发票、二手车票、全电专票、全电普票、完税证明、财政电子票据。组织数据取业务单元-纳税识别号。", "InvoiceCheckItemType_12", "data-idi-formplugin")),
	VENDOR_INFORMATION_COMPLETE("vendorInformationComplete", new IDIEnumLoadKDStringBridge(
			"增值税专用发票销方信息是否完整", "InvoiceCheckItemType_4", "data-idi-formplugin"),
			new IDIEnumLoadKDStringBridge("支持检查的票据范围：增值税专票检查。","InvoiceCheckItemType_13","data-idi-formplugin")),
	/**
	 * Shares the same tip resource key and text as the vendor item above, so editing that resource
	 * changes both tips together.
	 */
	BUYER_INFORMATION_COMPLETE("buyerInformationComplete", new IDIEnumLoadKDStringBridge(
			"增值税专用发票购方信息是否完整", "InvoiceCheckItemType_5", "data-idi-formplugin"),
			new IDIEnumLoadKDStringBridge("支持检查的票据范围：增值税专票检查。","InvoiceCheckItemType_13","data-idi-formplugin")),
	INVOICE_FULL_AMOUNT_INSPECTION("invoiceFullAmountInspection", new IDIEnumLoadKDStringBridge(
			"发票金额足额查验", "InvoiceCheckItemType_6", "data-idi-formplugin"),
			new IDIEnumLoadKDStringBridge("支持检查的前提条件：影像系统发票全部识别成功。", "InvoiceCheckItemType_14", "data-idi-formplugin")),
	CROSS_YEAR_REIMBURSEMENT("crossYearReimbursement", new IDIEnumLoadKDStringBridge(
			"是否违规跨年报销","InvoiceCheckItemType_7", "data-idi-formplugin"),new IDIEnumLoadKDStringBridge("支持检查的票据范围：机动车发票、"
					+ "火车票、客运票、飞机发票、增值税专票、增值税普票、的士票、通用机打发票、二手车票、定额发票、过路过桥发票、通行费发票、"
					+ "全电专票、全电普票、完税证明、财政电子票据。此外，没有”开票日期“默认为不通过。", "InvoiceCheckItemType_15", "data-idi-formplugin")),
	CONTINUOUS_NUMBER("continuousNumber", new IDIEnumLoadKDStringBridge("发票连号检查",
			"InvoiceCheckItemType_8", "data-idi-formplugin"), new IDIEnumLoadKDStringBridge("支持检查的票据范围：机动车发票、客运票、增值税专票、增值税普票、"
					+ "的士票、通用机打发票、二手车票、定额发票、过路过桥发票、通行费发票、全电专票、全电普票、财政电子票据。", "InvoiceCheckItemType_16", "data-idi-formplugin"));
	/**
	 * The key compared by getName; the constants keep each key unique, so a lookup matches at most
	 * one item.
	 */
	private String type;
	private IDIEnumLoadKDStringBridge description;
	private IDIEnumLoadKDStringBridge tip;

	InvoiceCheckItemType(String type, IDIEnumLoadKDStringBridge description, IDIEnumLoadKDStringBridge tip) {
		this.type = type;
		this.description = description;
		this.tip = tip;
	}

	public String getType() {
		return type;
	}

	/**
	 * Resolves the text on every call rather than caching it, so the result reflects the current
	 * language.
	 */
	public String getDescription() {
		return description.loadKDString();
	}

	public String getTip() {
		return tip.loadKDString();
	}
	
	/**
	 * Matches ignoring case, so "CONTINUOUSNUMBER" finds the continuous-number item; a null or
	 * unknown key falls through and yields null, and the result is the localized description, not
	 * the enum constant's name.
	 */
	public static String getName(String type) {
		for(InvoiceCheckItemType e : InvoiceCheckItemType.values()) {
			if(e.getType().equalsIgnoreCase(type))
				return e.getDescription();
		}
		return null;
	}
}
