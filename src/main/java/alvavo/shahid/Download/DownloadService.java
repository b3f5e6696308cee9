/*
 * Runs one ffmpeg remux per queued intent, copying the stream at the intent's url into filePath
 * and reporting to the caller's ResultReceiver. onHandleIntent builds the command, loads the
 * ffmpeg binary until a load has once succeeded, then executes it and leaves all reporting to the
 * response handler's callbacks. The handler reads ffmpeg's output in two phases: header lines
 * until a Duration line gives the total length, then progress lines that yield current time,
 * percent, size and speed. Status is mirrored into ImDeveloper's static fields DownloadProgress,
 * downloadItem and FFMPEG.
 */
package alvavo.shahid.Download;

import alvavo.shahid.ImDeveloper;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadService extends IntentService {


    private static final String TAG = "DownloadService";
    /**
     * Cleared when each run starts and stays null until ffmpeg prints a Duration line. Until then,
     * every output line is read as header output, not progress.
     */
    String totalTime;
    /**
     * Total length in whole seconds, from ImDeveloper.getSeconds(totalTime); it is the divisor for
     * percent.
     */
    Integer totalTimeSeconds;
    /**
     * These codes serve both as resultCode in receiver.send and as values of
     * ImDeveloper.DownloadProgress; here STATUS_NOTHING is only stored, never sent.
     */
    public final static int STATUS_NOTHING = -1;
    public final static int STATUS_RUNNING = 0;
    public final static int STATUS_PROCESS = 1;
    public final static int STATUS_DOWNLOADING = 3;
    public final static int STATUS_FINISHED = 4;
    public final static int STATUS_ERROR = 5;

    public DownloadService() {
        // IntentService uses this name for its worker thread.
        super(DownloadService.class.getName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shown on the main thread for each start request; the base call then queues the intent
        // for onHandleIntent, which handles queued intents one at a time.
        Toast.makeText(this, "service downloading", Toast.LENGTH_SHORT).show();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Service Started!");

        // The intent must carry a ResultReceiver under receiver, as it is used straight away, plus
        // url as the ffmpeg input and filePath as the output.
        final ResultReceiver receiver = intent.getParcelableExtra("receiver");
        String url = intent.getStringExtra("url");
        String filePath = intent.getStringExtra("filePath");

        // One bundle serves every send of this run, so keys put for earlier messages stay in later
        // ones; an error bundle can still hold percent and sizes.
        final Bundle bundle = new Bundle();

        receiver.send(STATUS_RUNNING, Bundle.EMPTY);

        // Remuxes without re-encoding: -c copy copies every stream, and aac_adtstoasc rewrites
        // ADTS AAC audio so it fits containers such as MP4.
        String[] cmd = new String[]{"-i", url, "-bsf:a", "aac_adtstoasc", "-vcodec", "copy", "-c", "copy", "-crf", "50", filePath};
        Context context = getApplicationContext();
        ImDeveloper.FFMPEG = FFmpeg.getInstance(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The binary is loaded until a load succeeds. The flag is written only then, so later
        // starts go straight to execute.
        if (!prefs.getBoolean("firstTime", false)) {
            try {
                ImDeveloper.FFMPEG.loadBinary(new LoadBinaryResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess() {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("firstTime", true);
                        editor.commit();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } catch (FFmpegNotSupportedException e) {
            }
        }

        try {


            // From here on, reporting happens only through these callbacks; execute throws
            // FFmpegCommandAlreadyRunningException while another command runs, handled in the
            // catch below.
            ImDeveloper.FFMPEG.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    totalTime = null;
                    ImDeveloper.DownloadProgress = STATUS_RUNNING;
                }

                @Override
                public void onProgress(String message) {
                    Log.e(TAG, message);
                    // Header phase: each line sets PROCESS, and once a Duration line matches,
                    // totalTime is non-null and later lines take the progress branch.
                    if (totalTime == null) {
                        ImDeveloper.DownloadProgress = STATUS_PROCESS;
                        try {
                            // Read the total duration from ffmpeg's input header
                            String regex = "Duration: (.*?), start(.*)";
                            Pattern patt = Pattern.compile(regex);
                            Matcher matcher = patt.matcher(message);
                            // For a line such as Duration: 00:02:00.00, start: 0.000, group 1 is
                            // 00:02:00.00.
                            if (matcher.find()) {
                                totalTime = matcher.group(1);
                                totalTimeSeconds = ImDeveloper.getSeconds(totalTime);
                            }
                            // Written on each header line, so downloadItem.Duration stays null
                            // until the Duration line arrives.
                            ImDeveloper.downloadItem.Duration = totalTime;
                            bundle.putString("totalTime", totalTime);
                            bundle.putInt("totalTimeSeconds", totalTimeSeconds);
                            receiver.send(STATUS_PROCESS, bundle);
                        } catch (Exception e) {

                        }
                    } else {
                        ImDeveloper.DownloadProgress = STATUS_DOWNLOADING;
                        try {
                            // Parse ffmpeg's progress line: size, time and bitrate
                            String regex = "size=(\\s+)?(.*?)(\\w+) time=(.*?) bitrate=(\\s+)?(.*?)(\\w+)/s";
                            Pattern patt = Pattern.compile(regex);
                            Matcher matcher = patt.matcher(message);
                            if (matcher.find()) {
                                // Group 4 is the text between time= and bitrate=, e.g.
                                // 00:00:30.00.
                                String currentTime = matcher.group(4);
                                Integer currentSecond = ImDeveloper.getSeconds(currentTime);
                                // Both operands are Integers, so the division truncates before
                                // widening: 30 s of 120 s gives 3000 / 120 = 25.0, and 50 s of 120
                                // s gives 41.0.
                                float percent = ((currentSecond * 100) / totalTimeSeconds);
                                // Only group 2 goes to downloadItem.Size; group 3 is sent
                                // separately as sizeUnit.
                                ImDeveloper.downloadItem.Size = matcher.group(2);
                                bundle.putString("totalTime", totalTime);
                                bundle.putInt("totalTimeSeconds", totalTimeSeconds);
                                bundle.putInt("currentSecond", currentSecond);
                                bundle.putString("currentTime", currentTime);
                                bundle.putFloat("percent", percent);
                                bundle.putString("videoSize", matcher.group(2));
                                bundle.putString("sizeUnit", matcher.group(3));
                                bundle.putString("downloadSpeed", matcher.group(6));
                                bundle.putString("speedUnit", matcher.group(7));
                                receiver.send(STATUS_DOWNLOADING, bundle);
                                Log.e("PREG MATCH", "percent " + percent);
                                Log.e("PREG MATCH", "currentSecond " + currentSecond);
                                Log.e("PREG MATCH", "totalTimeSeconds " + totalTimeSeconds);
                                Log.e("PREG MATCH", "Size " + matcher.group(2) + matcher.group(3));
                                Log.e("PREG MATCH", "Time " + matcher.group(4));
                                Log.e("PREG MATCH", "Speed " + matcher.group(6) + matcher.group(7) + "/");
                                Log.e("PREG MATCH", "WOW");
                            } else {
                                // Lines without the progress pattern send nothing to the receiver.
                                Log.e("PREG MATCH", "NOOOOOOO");
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.e(TAG, message);
                    // Failure and success both reset DownloadProgress and send ffmpeg's final
                    // message under message, with STATUS_ERROR or STATUS_FINISHED.
                    ImDeveloper.DownloadProgress = STATUS_NOTHING;

                    bundle.putString("message", message);
                    receiver.send(STATUS_ERROR, bundle);
                }

                @Override
                public void onSuccess(String message) {
                    ImDeveloper.DownloadProgress = STATUS_NOTHING;

                    bundle.putString("message", message);
                    receiver.send(STATUS_FINISHED, bundle);
                }

                @Override
                public void onFinish() {
                    // onSuccess or onFailure has already sent the outcome.
                    ImDeveloper.DownloadProgress = STATUS_NOTHING;
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Reached when ffmpeg is already busy; the caller gets STATUS_ERROR with the exception
            // text.
            Log.e(TAG, e.toString());
            bundle.putString("message", e.toString());
            receiver.send(STATUS_ERROR, bundle);
        }
    }


}
