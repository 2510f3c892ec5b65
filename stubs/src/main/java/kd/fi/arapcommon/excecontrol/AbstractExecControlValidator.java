// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the execution-control validators (validators of controls that the AP app attaches to operations); it runs as any host validator.
package kd.fi.arapcommon.excecontrol;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractExecControlValidator extends AbstractValidator {
}
