// Stand-in for the host platform (kd.bos): the edit control of a field whose referenced entity is named by
// another field (e.g. supplier or customer).
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
