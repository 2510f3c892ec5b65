// Stand-in for the host platform (kd.bos): the channels a message can be sent through.
package kd.bos.message.api;

public enum MessageChannels {
    MC("mc"), EMAIL("email"), SMS("sms");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
