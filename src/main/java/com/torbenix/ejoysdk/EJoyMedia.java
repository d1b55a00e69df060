/*
 * Records microphone audio into a "records" folder under the app cache directory and plays files
 * back from it. Each request from Lua is answered through LuaCall.onAsyncCallResponse with a JSON
 * object, and a stopped recording also returns its file bytes. There is at most one recorder and
 * one player, each held in a static field; the AsyncTask subclasses create it in onPreExecute,
 * configure it in doInBackground and clear it when it stops. startRecord checks the RECORD_AUDIO
 * permission, may request it, and then runs StartRecordTask; stopRecord waits until at least one
 * second has passed since a successful start before StopRecordTask stops the recorder and reads
 * the file. Optional volume tracing polls the recorder on a Timer and pushes "MEDIA_RECORD"
 * callbacks, while finished playback pushes "MEDIA_PLAY".
 */
package com.torbenix.ejoysdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class EJoyMedia {

    private static final String defaultFormat = "amr";
    private static final String defaultFilename = "noname";
    private static final int defaultSamplingRate = 44100;
    private static final int defaultEncodingBitRate = 16;
    private static final int defaultChannel = 1;
    /**
     * 180000 ms is three minutes; it is passed to setMaxDuration unless params give max_duration.
     */
    private static final int defaultMaxDuration = 180000;    //ms
    /**
     * 5242880 bytes is 5 MiB, the default for setMaxFileSize; StopRecordTask caps the bytes it
     * returns at the same figure through its own literal.
     */
    private static final int defaultMaxFilesize = 5242880;   //b

    /**
     * Default Timer period for volume polling, which gives about five amplitude callbacks per
     * second.
     */
    private static final int defaultVolumeTracePeriod = 200; //ms

    /**
     * The single recorder shared by every task; null means no session, and StopRecordTask's
     * onPostExecute sets it back to null.
     */
    private static MediaRecorder recorder;
    /**
     * The single player; StartPlayTask creates it, and either the completion listener or
     * StopPlayTask releases it under the class lock.
     */
    private static MediaPlayer player;
    /**
     * The file the current recording writes to; StartRecordTask sets it once the filename is
     * built, and it is cleared after a stop.
     */
    private static File recordFile;  //录音文件
    private static File playFile;  //播放文件

    /**
     * Wall-clock time of the last successful recorder start, which stopRecord reads to enforce a
     * one-second minimum recording.
     */
    private static AtomicLong startRecordTime = new AtomicLong();
    /**
     * Format of the latest start request, echoed in the stop response; a stop does not clear it.
     */
    private static String recordFormat;  //录音格式

    /**
     * Active volume poller, present only if the start asked for trace_volume; each start or stop
     * ends it and drops it.
     */
    private static RecordVolumeTracer recordVolumeTracer;

    /**
     * Returns the records subdirectory of the SDK context's cache directory, creating it when it
     * is missing so callers can list files or write into it.
     */
    private static File getRecordDir() {
        Context ctx = EjoySDK.getInstance().getCtx();
        File dir = new File(ctx.getCacheDir(), "records");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Handles a denied RECORD_AUDIO check: unless params set show_permission_request to false, it
     * asks the user again and starts recording if the permission is granted; a final denial
     * answers cbid with succ false and code PERMISSION_DENIED.
     */
    private static void onAudioPermissionDeny(final Activity activity, final int cbid, final JSONObject params) {
        try {
            boolean showRequest = params.optBoolean("show_permission_request", true);
            if (showRequest) {
                GrantManager.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, new GrantCallback() {
                    @Override
                    public void onGranted(String permission) {
                        new StartRecordTask(cbid, params).execute();
                    }

                    @Override
                    public void onDeny(String permission) {
                        try {
                            JSONObject resp = new JSONObject();
                            resp.put("succ", false);
                            resp.put("code", "PERMISSION_DENIED");
                            resp.put("message", "permission denied!");
                            LuaCall.onAsyncCallResponse(cbid, resp, null);
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onDenyNeverAsk(String permission) {
                        try {
                            JSONObject resp = new JSONObject();
                            resp.put("succ", false);
                            resp.put("code", "PERMISSION_DENIED");
                            resp.put("message", "permission denied!");
                            LuaCall.onAsyncCallResponse(cbid, resp, null);
                        } catch (JSONException e) {
                        }
                    }
                });
            } else {
                JSONObject resp = new JSONObject();
                resp.put("succ", false);
                resp.put("code", "PERMISSION_DENIED");
                resp.put("message", "permission denied!");
                LuaCall.onAsyncCallResponse(cbid, resp, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // result: 1 granted, 0 denied, -1 denied and never ask again
    private static void checkAudioPermission(int result, final Activity activity, final int cbid, final JSONObject params) {
        // Codes 0 and -1 are handled the same way; any other value does nothing, and cbid gets no
        // answer.
        switch (result) {
            case 1:
                new StartRecordTask(cbid, params).execute();
                break;
            case 0:
            case -1:
                onAudioPermissionDeny(activity, cbid, params);
                break;
        }
    }

    /**
     * Entry point for recording: it checks RECORD_AUDIO through GrantManager and routes each
     * outcome through checkAudioPermission, so the task starts only once the permission is held.
     */
    public static void startRecord(final Activity activity, final int cbid, final JSONObject params, final byte[] _chunk) {
        GrantManager.checkPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                checkAudioPermission(1, activity, cbid, params);
            }

            @Override
            public void onDeny(String permission) {
                checkAudioPermission(0, activity, cbid, params);
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                checkAudioPermission(-1, activity, cbid, params);
            }
        });
    }

    /**
     * Stops the current recording and answers cbid; without the permission or a recorder it
     * answers at once with was_recording false and filesize 0.
     */
    public static void stopRecord(final Activity activity, final int cbid, final JSONObject params, final byte[] _chunk) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED
                && recorder != null) {
            // Example: a stop 300 ms after a successful start reposts itself on the main looper
            // after 700 ms and then repeats every check, so a recorder cleared in the meantime
            // gets the was_recording false answer.
            long diffTime = System.currentTimeMillis() - startRecordTime.get();
            if (diffTime < 1000) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRecord(activity, cbid, params, _chunk);
                    }
                }, 1000 - diffTime);
            } else {
                if (recorder == null) {
                    JSONObject resp = new JSONObject();
                    try {
                        resp.put("was_recording", false);
                        resp.put("filesize", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LuaCall.onAsyncCallResponse(cbid, resp, null);
                } else {
                    new StopRecordTask(cbid).execute();
                }
            }
        } else {
            JSONObject resp = new JSONObject();
            try {
                resp.put("was_recording", false);
                resp.put("filesize", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, resp, null);
        }
    }

    /**
     * Plays filename.format from the record directory; the task answers with succ and message, and
     * a finished playback later triggers a MEDIA_PLAY callback.
     */
    public static void startPlay(final int cbid, final JSONObject params, final byte[] _chunk) {
        new StartPlayTask(cbid, params).execute();
    }

    /**
     * With no player it answers was_playing false at once; otherwise StopPlayTask releases the
     * player and answers from its background thread.
     */
    public static void stopPlay(final int cbid, final JSONObject params, final byte[] _chunk) {
        if (player == null) {
            JSONObject resp = new JSONObject();
            try {
                resp.put("was_playing", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, resp, null);
        } else {
            new StopPlayTask(cbid).execute();
        }
    }

    /**
     * Deletes record files whose names start with the filename plus a dot, or every file when the
     * filename is "*". Example: filename voice matches voice.amr and voice.m4a but not voice2.amr.
     */
    public static void delete(final int cbid, final JSONObject params, final byte[] _chunk) {
        String filename = params.optString("filename", defaultFilename) + ".";
        int count = 0;
        for (File file : getRecordDir().listFiles()) {
            if (filename.equals("*.") || file.getName().startsWith(filename)) {
                file.delete();
                // Counts each matching file, whatever delete returns.
                ++count;
            }
        }
        JSONObject resp = new JSONObject();
        try {
            resp.put("deleted_count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCall.onAsyncCallResponse(cbid, resp, null);
    }

    /**
     * Answers synchronously, unlike the other calls; if building the object fails, the result is
     * an empty object.
     */
    public static JSONObject get_record_dir() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", getRecordDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Ends a recording: it stops and releases the recorder off the main thread and reads up to 5
     * MiB of the file. It then clears the shared state in onPostExecute and answers with the
     * bytes.
     */
    private static class StopRecordTask extends AsyncTask<Void, Void, Void> {
        String filename = "";
        int filesize = 0;
        byte[] filedata;

        int cbid;

        StopRecordTask(int cbid) {
            this.cbid = cbid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Removes the recorder's error listener before teardown, so errors raised while
            // stopping are not delivered to it.
            recorder.setOnErrorListener(null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int maxSize = 5242880;
            try {
                // Stopping the tracer first sends its {"stop": true} MEDIA_RECORD callback. It
                // also keeps the timer from polling a released recorder, since the recorder field
                // stays non-null until onPostExecute.
                if (null != recordVolumeTracer) {
                    recordVolumeTracer.stopTrace();
                    recordVolumeTracer = null;
                }
                // A failed stop is only logged and the recorder released; the file is still read
                // and reported afterwards.
                recorder.stop();
                recorder.reset();
                recorder.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
                recorder.release();
            }

            filesize = 0;
            // A start that failed before choosing its file leaves recordFile null.
            filename = recordFile == null ? "" : recordFile.getName();
            filedata = null;
            if (recordFile != null && recordFile.exists()) {
                try {
                    // Example: a 6,000,000-byte file reports filesize 6000000 but gets a
                    // 5,242,880-byte array, and readFully fills only that many leading bytes.
                    filesize = (int) recordFile.length();
                    filedata = new byte[filesize <= maxSize ? filesize : maxSize];
                    DataInputStream stream = new DataInputStream(new FileInputStream(recordFile));
                    try {
                        stream.readFully(filedata);
                    } finally {
                        stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The shared fields are cleared only after the background work, so the next
            // StartRecordTask finds recorder null and creates a fresh one.
            recordFile = null;
            recorder = null;

            JSONObject resp = new JSONObject();
            try {
                resp.put("was_recording", true);
                resp.put("filesize", filesize);
                resp.put("filename", filename);
                // recordFormat still holds the value from the latest start request.
                resp.put("format", recordFormat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, resp, filedata);
        }
    }

    /**
     * Starts a recording: onPreExecute ends any tracer and gets a clean recorder, doInBackground
     * configures and starts it, and onPostExecute answers with succ and message.
     */
    private static class StartRecordTask extends AsyncTask<Void, Void, Void> {
        JSONObject params;
        boolean succ;
        String message = "";
        int cbid;

        StartRecordTask(int cbid, JSONObject params) {
            this.cbid = cbid;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // An existing recorder is reset instead of replaced, so a start while recording drops
            // the earlier session, and its volume trace ends with it.
            if (null != recordVolumeTracer) {
                recordVolumeTracer.stopTrace();
                recordVolumeTracer = null;
            }
            if (recorder == null) {
                recorder = new MediaRecorder();
            } else {
                recorder.reset();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A setter failure returns with succ still false and leaves recordFile as it was.
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setAudioSamplingRate(params.optInt("sampling_rate", defaultSamplingRate));
                recorder.setAudioEncodingBitRate(params.optInt("encoding_bit_rate", defaultEncodingBitRate));
                recorder.setAudioChannels(params.optInt("channel", defaultChannel));
                recorder.setMaxDuration(params.optInt("max_duration", defaultMaxDuration));
                recorder.setMaxFileSize(params.optLong("max_filesize", defaultMaxFilesize));
            } catch (RuntimeException e) {
                succ = false;
                message = e.getLocalizedMessage();
                return null;
            }

            recordFormat = params.optString("format", defaultFormat);
            // Only amr and m4a choose an output format and encoder; any other format string sets
            // neither but still names the file with that extension.
            if (recordFormat.equals("amr")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } else if (recordFormat.equals("m4a")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            String filename = params.optString("filename", defaultFilename) + "." + recordFormat;

            recordFile = new File(getRecordDir(), filename);
            // Removes a file left by an earlier recording of the same name, so stale bytes are not
            // read back as this recording.
            if (recordFile.exists()) {
                recordFile.delete();
            }
            // succ is set true here and turned false below if setOutputFile, prepare or start
            // fails.
            succ = true;

            message = "";
            try {
                recorder.setOutputFile(recordFile.getAbsolutePath());
                recorder.prepare();
                recorder.start();

                // Tracing starts only after start succeeds, and it uses the same cbid for its
                // MEDIA_RECORD callbacks.
                final boolean traceVolume = params.optBoolean("trace_volume", false);
                if (traceVolume) {
                    final int volumeTracePeriod = params.optInt("volume_trace_period", defaultVolumeTracePeriod);
                    recordVolumeTracer = new RecordVolumeTracer(cbid, volumeTracePeriod);
                    recordVolumeTracer.startTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
                succ = false;
                message = e.getLocalizedMessage();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                succ = false;
                message = e.getLocalizedMessage();
            }
            // Only a successful start resets the clock that stopRecord measures against.
            if (succ) {
                startRecordTime.set(System.currentTimeMillis());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            JSONObject resp = new JSONObject();
            try {
                resp.put("succ", succ);
                resp.put("message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, resp, null);
        }
    }

    /**
     * Plays a record file: onPreExecute creates or resets the player, doInBackground sets the
     * completion listener and then prepares and starts the player, and onPostExecute answers with
     * succ and message.
     */
    private static class StartPlayTask extends AsyncTask<Void, Void, Void> {
        JSONObject params;
        boolean succ;
        String message;
        int cbid;

        StartPlayTask(int cbid, JSONObject params) {
            this.cbid = cbid;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (player == null) {
                player = new MediaPlayer();
            } else {
                player.reset();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String format = params.optString("format", defaultFormat);
            String filename = params.optString("filename", defaultFilename) + "." + format;

            // The file's existence is not checked here; only an IOException from setDataSource or
            // prepare is turned into succ false.
            playFile = new File(getRecordDir(), filename);
            succ = true;
            message = "";
            try {
                // The listener is installed before start, so a short clip that ends quickly still
                // triggers it.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion releases the player and clears the static fields before
                        // notifying Lua with an empty "MEDIA_PLAY" object. It holds the class lock
                        // that StopPlayTask takes, so the two never release the player at once.
                        synchronized (EJoyMedia.class) {
                            if (player != null) {
                                if (player.isPlaying()) {
                                    player.stop();
                                }
                                player.reset();
                                player.release();
                                player = null;
                                playFile = null;
                            }
                        }

                        EjoySDK.getInstance().onLuaCallback("MEDIA_PLAY", cbid, new JSONObject(), null);
                    }
                });

                player.setDataSource(playFile.getAbsolutePath());
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                succ = false;
                message = e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            JSONObject resp = new JSONObject();
            try {
                resp.put("succ", succ);
                resp.put("message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, resp, null);
        }
    }

    /**
     * Stops playback entirely in the background: under the class lock it stops, resets and
     * releases the player, then answers cbid.
     */
    private static class StopPlayTask extends AsyncTask<Void, Void, Void> {

        int cbid;

        StopPlayTask(int cbid) {
            this.cbid = cbid;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            boolean was_playing = false;
            synchronized (EJoyMedia.class) {
                if (player != null) {
                    if (player.isPlaying()) {
                        // was_playing is true only when isPlaying reports true at the moment of
                        // the stop.
                        was_playing = true;
                        player.stop();
                    }
                    player.reset();
                    player.release();
                    player = null;
                    playFile = null;
                }
            }
            JSONObject resp = new JSONObject();
            try {
                resp.put("was_playing", was_playing);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unlike the other tasks, this answer is sent from the background thread, not from
            // onPostExecute.
            LuaCall.onAsyncCallResponse(cbid, resp, null);
            return null;
        }
    }

    /**
     * Polls the recorder's peak amplitude on a Timer thread and forwards it to Lua; stopTrace ends
     * the polling and sends a final stop notice.
     */
    private static class RecordVolumeTracer {
        int cbId;
        int period;
        Timer timer;

        RecordVolumeTracer(int cbId, int period) {
            this.cbId = cbId;
            this.period = period;
        }

        /**
         * Schedules polling with no initial delay and a fixed period; with no recorder, nothing is
         * scheduled. Example: a period of 200 gives roughly five volume callbacks a second.
         */
        public void startTrace() {
            if (null != recorder) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The task cancels its own timer once the shared recorder field is
                        // cleared.
                        if (null == recorder) {
                            timer.cancel();
                            timer = null;
                        } else {
                            // getMaxAmplitude reports the peak since its previous call, so each
                            // value covers about one period.
                            int volume = recorder.getMaxAmplitude();
                            LogUtil.i("cur volume: " + volume);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("volume", volume);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            EjoySDK.getInstance().onLuaCallback("MEDIA_RECORD", cbId, jsonObject, null);
                        }
                    }
                }, 0, period);
            }
        }

        /**
         * Cancels the timer if it is running and always sends {"stop": true}, even if polling
         * never started.
         */
        public void stopTrace() {
            if (null != timer) {
                timer.cancel();
                timer = null;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("stop", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EjoySDK.getInstance().onLuaCallback("MEDIA_RECORD", cbId, jsonObject, null);
        }
    }

}
