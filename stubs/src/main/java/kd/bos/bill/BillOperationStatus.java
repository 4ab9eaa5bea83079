// Stands in for the host platform: the status a bill form shows its data in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
