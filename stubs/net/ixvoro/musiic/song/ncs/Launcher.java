package net.ixvoro.musiic.song.ncs;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: stand-in for the device that launches the app. It starts the music host stand-in and,
 * under Robolectric with the Device stand-in, the audio player page; it prints the page, taps the
 * track numbers given as arguments, and prints after each what the page shows. Given URLs instead,
 * it hands them to AudioCacheService's ACTION_DOWNLOAD and prints the cache's broadcasts and the
 * downloaded files.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String ARGS = "launcher.args";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty(ARGS, String.join(" ", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MusicHost.start();
        Device.boot();
        String[] args = System.getProperty(ARGS, "").trim().split("\\s+");
        if (args[0].contains("://")) {
            download(args);
        } else {
            showPage(args[0].isEmpty() ? new String[0] : args);
        }
    }

    private void showPage(String[] taps) {
        AudioplayerActivity page = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        Device.runUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);

        System.out.println("Page \"" + page.getTitle() + "\":");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("  " + (i + 1) + ". " + row.getText());
        }

        for (String tap : taps) {
            int toasts = ShadowToast.shownToastCount();
            System.out.println("\nTap " + tap + ":");
            list.findViewHolderForAdapterPosition(Integer.parseInt(tap) - 1).itemView.performClick();
            Device.runUntil(() -> ShadowToast.shownToastCount() > toasts || infoDialog() != null);

            Dialog dialog = infoDialog();
            if (dialog != null) {
                System.out.println("  dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                        .toString().replace("\n", "\n          "));
                dialog.dismiss();
            }
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("  page title: " + page.getTitle());
            AudioService player = Device.service(AudioService.class);
            System.out.println("  AudioService plays: " + (player != null ? player.path : "nothing"));
        }
    }

    /** The track info dialog, while it shows. */
    static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    private void download(String[] urls) {
        Application application = RuntimeEnvironment.getApplication();
        List<String> ended = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_STATUS_CHANGE)) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                StringBuilder line = new StringBuilder("  " + action.substring(action.lastIndexOf('.') + 1));
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
                if (!action.equals(AudioCacheService.BROADCAST_DOWNLOADING) && !action.equals(AudioCacheService.BROADCAST_STATUS_CHANGE)
                        && !action.equals(AudioCacheService.BROADCAST_SAVED)) {
                    ended.add(action);
                }
            }
        }, filter);

        System.out.println("Cache broadcasts:");
        for (String url : urls) {
            application.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, application, AudioCacheService.class)
                    .putExtra("net.ixvoro.musiic.song.ncs.extra.FROM_URI", url));
        }
        Device.runUntil(() -> ended.size() >= urls.length);

        File directory = new File(Device.service(AudioCacheService.class).getCacheDirectory());
        System.out.println("\nFiles in " + directory + ":");
        File[] files = directory.listFiles();
        for (File file : files != null ? files : new File[0]) {
            System.out.println("  " + file.getName() + " (" + file.length() + " bytes)");
        }
    }
}
