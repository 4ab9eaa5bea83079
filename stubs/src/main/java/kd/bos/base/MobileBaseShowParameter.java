// Stands in for the host platform: opens a base data record on a mobile client.
package kd.bos.base;

public class MobileBaseShowParameter extends BaseShowParameter {
}
