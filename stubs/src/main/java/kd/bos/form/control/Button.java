// Stand-in for the host platform (kd.bos): a button.
package kd.bos.form.control;

public class Button extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
