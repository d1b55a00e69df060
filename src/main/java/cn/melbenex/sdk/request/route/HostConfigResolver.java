/*
 * Resolves a service label to a URL from the current HostConfig held by ConfigManager. It returns
 * null when no config is loaded, when nothing matches, or when resolution throws.
 */
package cn.melbenex.sdk.request.route;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.config.ConfigManager;

public class HostConfigResolver implements HostResolver {

    private static NGLog  log=NGLog.createNGLog(HostConfigResolver.class.getName());

    @Override
    public String resolve(String label) {
        String resolvedURL=null;
        try {
            HostConfig hostConfig= ConfigManager.getInstance().getConfigObject(HostConfig.class);
            if(hostConfig!=null) {
                resolvedURL = hostConfig.resolveUrl(label);
            }
        }catch (Exception e){
            // Host and name errors are logged, not rethrown.
            log.w(e);
        }
        return resolvedURL;
    }
}
