// Stand-in for the host platform (kd.bos): called before a reference field's selection list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
