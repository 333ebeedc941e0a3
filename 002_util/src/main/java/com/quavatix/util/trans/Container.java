package com.quavatix.util.trans;

/**
 * The object Validater.check takes. Unlike the beans it is not Serializable; code is 0 and the
 * strings are null until set.
 */
public class Container {

    private int code;
    private String message;
    private String data;
    private String verify;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getVerify() {
        return verify;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }
}
