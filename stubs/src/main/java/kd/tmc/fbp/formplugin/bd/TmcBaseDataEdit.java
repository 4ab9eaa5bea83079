// Stands in for the TMC library: the base of TMC base data edit plug-ins.
package kd.tmc.fbp.formplugin.bd;

import kd.bos.base.AbstractBasePlugIn;

public abstract class TmcBaseDataEdit extends AbstractBasePlugIn {
}
