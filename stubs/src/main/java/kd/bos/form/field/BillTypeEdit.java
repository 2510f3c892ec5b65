// Stand-in for the host platform (kd.bos): the edit control of a bill type field.
package kd.bos.form.field;

public class BillTypeEdit extends BasedataEdit {
}
