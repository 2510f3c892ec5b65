// Stand-in for the host platform (kd.bos): listens to clicks on a control (button, label ...).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent e) {
    }

    default void click(EventObject e) {
    }
}
