// Stand-in for the host platform (kd.bos): how a form is shown (dialog, new tab ...).
package kd.bos.form;

public enum ShowType {
    Default, Modal, MainNewTabPage, NewWindow, InContainer, NonModal, InCurrentForm, IFrame, NewTabPage, Floating
}
