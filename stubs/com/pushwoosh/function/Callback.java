// Stand-in for the result callback of the Pushwoosh push SDK (that SDK release is not served on
// Maven Central). Own code: the type the app's lambdas (result -> result.isSuccess()) are given as.
package com.pushwoosh.function;

public interface Callback<T> {
    void process(Result<T> result);
}
