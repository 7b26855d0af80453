/*
 * Checked exception that NSimpleHttp throws around encoding and request failures, holding the
 * original as cause; constructors mirror Exception's.
 */
package cn.evnoto.utils;

/**
 * <p>简单的异常定义</p>
 */

@SuppressWarnings("unused")
public class NSimpleHttpException extends Exception {
    public NSimpleHttpException () {}

    public NSimpleHttpException (String message) {
        super(message);
    }

    public NSimpleHttpException (String message, Throwable cause) {
        super(message, cause);
    }

    public NSimpleHttpException (Throwable cause) {
        super(cause);
    }
}
