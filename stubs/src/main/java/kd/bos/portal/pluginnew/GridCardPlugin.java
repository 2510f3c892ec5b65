// Stand-in for the host platform (kd.bos): the base of a plug-in of a card on the home page.
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class GridCardPlugin extends AbstractFormPlugin {
}
