/*
 * Contract for one invoice rule check that yields an image rule result.
 */
package kd.data.idi.engine;

import kd.data.idi.data.InvoiceImageRuleResult;

/**
 * 发票检查规则
 */
public interface IInvoiceValidator {

    InvoiceImageRuleResult validate();
}
