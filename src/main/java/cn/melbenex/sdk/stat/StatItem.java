/*
 * A log item tied to an AcLog whose upload content is just the inherited parameter string;
 * instances come only through the package-private create.
 */
package cn.melbenex.sdk.stat;

import cn.melbenex.library.aclog.AcLog;
import cn.melbenex.library.aclog.AcLogItem;

public class StatItem extends AcLogItem {

    private StatItem(AcLog acLog, String action) {
        super(acLog, action);
    }

    static StatItem create(AcLog acLog, String action) {
        return new StatItem(acLog, action);
    }

    @Override
    protected String buildUploadContent() {
        return super.getParamString();
    }

}
