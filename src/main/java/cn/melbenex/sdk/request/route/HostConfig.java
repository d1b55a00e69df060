/*
 * Maps a service name to a base URL using the "route" list from configuration. resolveUrl first
 * looks for a service-type entry whose scope list holds the full name. It then falls back to a
 * scope-type entry holding the part before the first dot. In each pass, the first matching entry
 * in list order wins. No match returns null, while an empty route list or an unusable name raises
 * a checked exception.
 */
package cn.melbenex.sdk.request.route;

import cn.melbenex.sdk.config.ConfigKey;
import cn.melbenex.sdk.request.error.HostEmptyException;
import cn.melbenex.sdk.request.error.ServiceNameException;
import cn.melbenex.sdk.utils.StringUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@ConfigKey(key = "route")
public class HostConfig {

    @SerializedName("route")
    @Expose
    private List<HostEntry> hosts;

    public static class HostEntry {
        //有两种路由模式,scope和service

        //scope模式：
        //按服务名第一个"."之前的前缀匹配scope,如a.aa a.bb

        //service模式限定该url只对scope中列出的完整服务名生效

        //service模式优先,支持混合书写

        @SerializedName("type")
        @Expose
        private String type;

        @SerializedName("scope")
        @Expose
        private List<String> scopes;

        @SerializedName("url")
        @Expose
        private String url;

        private Boolean serviceCache;

        /**
         * Computed once per entry; any type other than "service", ignoring case, including null,
         * means scope mode.
         */
        public boolean isService() {
            if (serviceCache == null) {
                serviceCache = "service".equalsIgnoreCase(type);
            }
            return serviceCache;
        }

        public boolean matchesScope(String scope) {
            return StringUtil.contains(scopes, scope);
        }

        public String getUrl() {
            return url;
        }

    }

    private HostEntry findServiceHost(String serviceName) {
        for (HostEntry host : hosts) {
            if (host.isService() && host.matchesScope(serviceName)) {
                return host;
            }
        }
        return null;
    }

    private HostEntry findPrefixHost(String prefix) {
        if (prefix != null) {
            for (HostEntry host : hosts) {
                if (!host.isService() && host.matchesScope(prefix)) {
                    return host;
                }
            }
        }
        return null;
    }

    /**
     * For "a.bb.c" returns "a"; an empty name, or one with no dot, throws.
     */
    private String extractPrefix(String serviceName) throws ServiceNameException {
        if (!StringUtil.isEmpty(serviceName)) {
            int index = serviceName.indexOf(".");
            if (index != -1) {
                return serviceName.substring(0, index);
            }
        }
        throw new ServiceNameException("Service name invalid:" + serviceName);
    }

    public String resolveUrl(String serviceName) throws HostEmptyException, ServiceNameException {
        if (hosts == null || hosts.isEmpty()) {
            throw new HostEmptyException("Host is empty.");
        }
        // Example: for "a.bb", an entry {type service, scope [a.bb]} is chosen over {type scope,
        // scope [a]}, which is only used when no service entry matches.
        HostEntry hostEntry = findServiceHost(serviceName);
        if (hostEntry == null) {
            // The name's format is checked only here, so an undotted name still resolves when a
            // service entry lists it exactly.
            String prefix = extractPrefix(serviceName);
            hostEntry = findPrefixHost(prefix);
        }
        return hostEntry != null ? hostEntry.getUrl() : null;
    }

    public List<HostEntry> getHosts() {
        return hosts;
    }
}
