/*
 * Stand-in for the Result class of the wizzer framework, which no package registry serves.
 * A small working replacement with the members this program calls: the JSON answer of an action,
 * code 0 with its data on success, code 1 with a message on error.
 */
package cn.wizzer.framework.base;

public class Result {
    private final int code;
    private final String msg;
    private final Object data;

    public Result(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static Result success(Object data) {
        return new Result(0, "操作成功", data);
    }

    public static Result error(String msg) {
        return new Result(1, msg, null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
