/*
 * Stand-in for the host platform's operation result.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        return String.join("; ", errors);
    }

    public void addError(String message) {
        errors.add(message);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
