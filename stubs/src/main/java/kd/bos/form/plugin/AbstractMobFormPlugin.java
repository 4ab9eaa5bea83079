// Stands in for the host platform: the base of the plug-ins of mobile forms.
package kd.bos.form.plugin;

/**
 * A mobile form's plug-in: the host calls the same events as on a desktop form.
 */
public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
