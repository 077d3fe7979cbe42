/*
 * Stand-in for the host platform's resource manager: answers the built-in text, formatted with
 * its arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
