/*
 * Unsubmit operation plug-in adding no behaviour beyond its base class.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class InvoiceMatchUnSubmitOp extends AbstractOperationServicePlugIn {
}
