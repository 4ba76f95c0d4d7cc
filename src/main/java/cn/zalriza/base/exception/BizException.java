/*
 * Unchecked exception for business rule failures; it carries only a message.
 */
package cn.zalriza.base.exception;

/**
 * 业务异常
 */
public class BizException extends RuntimeException {

    public BizException(String message) {
        super(message);
    }
}
