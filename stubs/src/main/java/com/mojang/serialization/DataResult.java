// Stand-in for DataFixerUpper's DataResult (not available here): a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * Unlike DataFixerUpper's DataResult, an error here never carries a partial result, so map and
     * flatMap on an error pass on only the message.
     */
    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<String> errorMessage() {
        return Optional.ofNullable(error);
    }

    public boolean isError() {
        return error != null;
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** The value; an error throws IllegalStateException with its message. */
    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> f) {
        return error == null ? success(f.apply(value)) : error(error);
    }

    public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) {
        return error == null ? f.apply(value) : error(error);
    }

    public DataResult<R> mapError(Function<String, String> f) {
        return error == null ? this : error(f.apply(error));
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + error + "]";
    }
}
