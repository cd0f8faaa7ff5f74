/*
 * Checked exception that UtsApi.sendEvent throws when it is called before init or with a null
 * info; each constructor only forwards its arguments to Exception.
 */
package com.welsalor.ad.uts;

public class RushException extends Exception {
    public RushException() {
        super();
    }

    public RushException(String detailMessage) {
        super(detailMessage);
    }

    public RushException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RushException(Throwable throwable) {
        super(throwable);
    }

    public RushException(String detailMessage, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
        super(detailMessage, throwable, enableSuppression, writableStackTrace);
    }
}
