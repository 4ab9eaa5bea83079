package kd.tmc.fpm.business.domain.service;

/**
 * The result of a business service: whether it succeeded, and its data.
 */
public class FpmOperateResult<T> {

    private final boolean success;
    private final T data;

    public FpmOperateResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
