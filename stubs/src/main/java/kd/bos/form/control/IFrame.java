// Stand-in for the host platform (kd.bos): an embedded page whose address the form sets.
package kd.bos.form.control;

public class IFrame extends Control {

    private String src;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
