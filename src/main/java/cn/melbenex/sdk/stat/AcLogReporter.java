/*
 * Implements IAcLogReport by turning JSON log strings into newline-joined EventReport lines and
 * uploading them gzipped through LogUploader. The single-item upload wraps its string in a list
 * and hands it to the collection upload, which filters entries, builds the payload and calls
 * compressAndUpload. Outcomes are counted in the shared RequestStats singleton and reported to the
 * listener: success or failure from the upload callback, or failure from an exception while
 * building.
 */
package cn.melbenex.sdk.stat;

import android.content.Context;
import android.text.TextUtils;

import cn.melbenex.library.aclog.IAcLogReport;
import cn.melbenex.library.aclog.IAcLogReportListener;
import cn.melbenex.library.log.NGLog;
import cn.melbenex.library.util.GZIP;
import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.d.stats.RequestStats;
import cn.melbenex.sdk.event.EventReport;
import cn.melbenex.sdk.upload.UploadClient;
import cn.melbenex.sdk.remote.LogUploader;
import cn.melbenex.sdk.utils.GsonProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class AcLogReporter implements IAcLogReport {

    private static final String TAG = "AcLogReport";
    private static final NGLog LOG = NGLog.createNGLog(AcLogReporter.class.getName());
    private Context context;

    public AcLogReporter(Context context) {
        this.context = context;
    }

    /**
     * If compression yields nothing, this returns without a callback, so RequestStats records
     * neither success nor failure for the request counted by the caller.
     */
    private void compressAndUpload(String data, int dataStatCount, final IAcLogReportListener listener) {
        byte[] buf = GZIP.compressToByte(data);
        if (null == buf || buf.length < 1) {
            LOG.e("上传压缩时出错");
            return;
        }

        // Each callback increments the matching RequestStats counter first and only then notifies
        // the listener.
        LogUploader.uploadLog(buf, new UploadClient.SimpleCallback() {

            @Override
            public void onFailed(Object obj) {
                LOG.d("UploadResponse onFailed");

                RequestStats stats = RequestStats.getInstance();
                stats.incrementRequestFailure();

                if (null != listener) {
                    listener.onUploadFailed(new RuntimeException("upload err: " + obj));
                }
            }

            @Override
            public void onSuccess(Object o) {
                LOG.d("UploadResponse onSuccess");

                RequestStats stats = RequestStats.getInstance();
                stats.incrementRequestSuccess();

                if (null != listener) {
                    listener.onUploadSuccess();
                }
            }

        });
    }

    /**
     * 上传单条日志
     *
     * @param data     日志的结构化数据
     */
    @Override
    public void upload(String data, IAcLogReportListener listener) {
        // Empty data or a null listener returns at once, with no stats change and no callback.
        if (TextUtils.isEmpty(data)) {
            LOG.e("data is null!!!");
            return;
        }

        if (null == listener) {
            LOG.e("IAcLogReportListener is null!!!");
            return;
        }

        // The collection overload catches its own exceptions, so this catch only sees failures
        // from building the one-element list.
        try {
            ArrayList<String> collection = new ArrayList<>();
            collection.add(data);
            upload(collection, listener);
        } catch (Exception e) {
            LOG.w(e);
            RequestStats stats = RequestStats.getInstance();
            stats.incrementRequestFailure();
            listener.onUploadFailed(e);
        }
    }

    /**
     * 上传多条日志
     *
     * @param collection 日志的结构化数据集合
     */
    @Override
    public void upload(Collection<String> collection, IAcLogReportListener listener) {
        if (null == collection || collection.isEmpty()) {
            LOG.e("collection is empty!");
            return;
        }

        if (null == listener) {
            LOG.e("IAcLogReportListener is null!");
            return;
        }

        try {
            // The request is counted once per call, before any filtering, so a batch whose entries
            // are all filtered out still counts as one request and then as one success.
            RequestStats stats = RequestStats.getInstance();
            stats.incrementRequestCount();
            int sendDataCount = 0;
            StringBuilder sb = new StringBuilder();
            for (String oneLog : collection) {
                if (TextUtils.isEmpty(oneLog)) {
                    continue;
                }

                // Each entry must parse as a JSON object whose values read as strings; a parse
                // error is caught below and fails the whole batch.
                Map<String, String> retMap = new Gson().fromJson(oneLog, new TypeToken<Map<String, String>>() {
                }.getType());
                if (null == retMap || retMap.isEmpty()) {
                    continue;
                }

                if (LOG.isDebug()) {
                    LOG.d(oneLog);
                }
                // Removing the event key leaves only the event's parameters in the map passed to
                // EventReport.create.
                String event = retMap.remove("event");

                if (TextUtils.isEmpty(event)) {
                    continue;
                }

                // Events whose prefix the SDK config rejects are dropped and are not counted in
                // sendDataCount.
                if (!XDataSdkImpl.getInstance().getConfig().isEventPrefixValid(event)) {
                    LOG.w(TAG, "filter notCoreEvent event=" + event);
                    continue;
                } else {
                    sendDataCount++;
                }

                EventReport body = EventReport.create(event, retMap);
                sb.append(GsonProvider.getGson().toJson(body));
                sb.append("\n");
            }

            // Drops the trailing newline: two reports A and B give "A\nB\n", which becomes "A\nB".
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }

            final String sendData = sb.toString();

            // When every entry was filtered out, nothing is sent and the batch is reported as a
            // success.
            if (TextUtils.isEmpty(sendData)) {
                listener.onUploadSuccess();
                stats.incrementRequestSuccess();
            } else {
                if (LOG.isDebug()) {
                    LOG.d(sendData);
                }
                compressAndUpload(sendData, sendDataCount, listener);
            }// end else
        } catch (Exception e) {
            // Exceptions thrown while parsing, building or starting the upload count as a failure;
            // failures reported by the uploader arrive through the callback instead.
            LOG.w(e);
            RequestStats stats = RequestStats.getInstance();
            stats.incrementRequestFailure();
            listener.onUploadFailed(e);
        }
    }

}
