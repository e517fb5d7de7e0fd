// Stand-in for the operation result of the Pushwoosh push SDK (that SDK release is not served on
// Maven Central). Own code: the outcome handed to a Callback. The stand-in never fails.
package com.pushwoosh.function;

public class Result<T> {

    private final T data;

    public Result(T data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return true;
    }

    public T getData() {
        return data;
    }
}
