package cn.melbenex.library.aclog;

import java.util.Collection;

/**
 * 数据上报
 */
public interface IAcLogReport {

    /**
     * 开始上传数据
     *
     * @param contents Log数据
     */
    void upload(Collection<String> contents, IAcLogReportListener acLogReportListener);

    /**
     * 开始上传数据
     *
     * @param content Log数据
     */
    void upload(String content, IAcLogReportListener acLogReportListener);

}
