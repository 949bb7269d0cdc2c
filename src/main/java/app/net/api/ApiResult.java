package app.net.api;

/**
 * One answer of a server call: whether it succeeded, its data, and the server's message.
 */
public class ApiResult<T> {
    public boolean success;
    public T data;
    public String message;
}
