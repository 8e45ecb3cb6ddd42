/*
 * Tracks one pending pick by serial. `begin` starts a request and returns its serial, `result`
 * stores a selection only for the current serial while it is still expected, and `consume` hands
 * the code and value out once, then clears them.
 */
package com.privonex.ucturbo;

final class LoginPick<T> {
    static final class Operation<T> {
        final int code; final T value;

        Operation(int code, T value) { this.code = code; this.value = value; }
    }

    long serial;
    boolean expected;
    int code;
    T value;

    long begin() {
        value = null;
        expected = true;
        return ++serial;
    }

    boolean result(long epoch, int resultCode, T selected, boolean resumed) {
        // A stale epoch returns false without disturbing the current request.
        if (!expected || epoch != serial) return false;
        if (resumed && selected != null) {
            value = selected;
            code = resultCode;
            return true;
        }
        // A null selection, or a result that arrives while not resumed, ends the pending request.
        cancel();
        return false;
    }

    Operation<T> consume(boolean resumed) {
        if (!resumed || !expected || value == null) return null;
        Operation<T> result = new Operation<>(code, value);
        cancel();
        return result;
    }

    void cancel() {
        value = null;
        expected = false;
    }
}
