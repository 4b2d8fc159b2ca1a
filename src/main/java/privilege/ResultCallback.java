/*
 * Success/error channel from PrivilegeRequest back to the repository.
 */
package privilege;

public interface ResultCallback<T> {
    void onSuccess(T data);
    
    void onError(int status, String msg);
}
