package kd.hros.common.utils;

import kd.bos.context.RequestContext;

public class RequestContextUtils {
    /**
     * 复制请求上下文并切换用户
     *
     * @param source 原上下文
     * @param userId 用户ID
     * @return 新上下文
     */
    public static RequestContext copyRequestContext(RequestContext source, String userId) {
        RequestContext context = new RequestContext();
        context.setAccountId(source.getAccountId());
        context.setUserId(userId);
        return context;
    }
}
