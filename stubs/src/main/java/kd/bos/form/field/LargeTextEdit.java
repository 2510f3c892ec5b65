// Stand-in for the host platform (kd.bos): the edit control of a large text field; its full text is kept in a
// tag field named after it.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
