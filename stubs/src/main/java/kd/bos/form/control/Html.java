// Stand-in for the host platform (kd.bos): an html box whose content the form sets.
package kd.bos.form.control;

public class Html extends Control {

    private String conent;

    public String getConent() {
        return conent;
    }

    public void setConent(String conent) {
        this.conent = conent;
    }
}
