package com.midaza.gl.dispatch;

/**
 * A unit of work run by a Dispatcher. run calls execute, and execute hands the result of call to
 * onResult; subclasses override whichever step they need.
 */
public abstract class Task<T> {

    /**
     * Tag used by Dispatcher.cancelMatching; null by default.
     */
    public Object getTag() {
        return null;
    }

    public void run(T param) throws Exception {
        execute(param);
    }

    public void execute(T param) {
        onResult(call());
    }

    public T call() {
        return null;
    }

    public void onResult(T result) {
    }
}
