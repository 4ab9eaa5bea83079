// Stands in for the host platform: sends method calls to a control of the client page.
package kd.bos.form;

/**
 * The client side of a form: a plug-in calls a method of a client control (a spreadsheet, say)
 * with its arguments.
 */
public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
