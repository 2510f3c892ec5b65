// Stand-in for the host platform (kd.bos): the base of a plug-in of a base data form.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
