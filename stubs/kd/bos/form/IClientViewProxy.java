/* Stand-in for the host platform's client view proxy: the client actions a view queued. */
package kd.bos.form;

import java.util.List;

public interface IClientViewProxy {
    List<Object> getActionResult();
}
