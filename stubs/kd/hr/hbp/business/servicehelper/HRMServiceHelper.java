/* Stand-in for the host platform's call into another HR application's service: logged, no answer. */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HRMServiceHelper {
    private static final Log LOG = LogFactory.getLog(HRMServiceHelper.class);

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        LOG.info("invoke {}.{}.{} with {}", appId, serviceName, methodName, Arrays.deepToString(args));
        return null;
    }
}
