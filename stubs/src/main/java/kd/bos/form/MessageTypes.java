// Stands in for the host platform: the kinds of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
