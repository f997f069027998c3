/*
 * When navigation recording is on, swaps the speechPlayer field of the activity's
 * NavigationViewModel for a dynamic proxy. The proxy logs each play call as a
 * ReplaySpeechEventModel through NavDataManager, then forwards the call to the original player.
 * startNavigation resets the static counter and reference time. Each logged announcement gets the
 * next sequential index and the milliseconds elapsed since the previous announcement, or since
 * startNavigation for the first. The state is static, so it is shared by every hooked player.
 */
package ai.garvevel.navigation.debug.hook;

import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.model.ReplaySpeechEventModel;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.voice.SpeechAnnouncement;
import ai.garvevel.navigation.ui.voice.SpeechPlayer;

import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DebugHookVoiceUtil {
    /**
     * Static and shared. Only startNavigation resets it.
     */
    public static int speechIndex = 0;
    public static long speechStartTime = 0L;

    public static void startNavigation(){
        speechIndex = 0;
        speechStartTime = SystemClock.elapsedRealtime();
    }
    public static void hookSpeechPlayer(AppCompatActivity activity) {
        if (!NavDataManager.isRecordNavigation) {
            return;
        }
        // The activity-scoped provider returns the same view model instance the activity uses, so
        // the swap affects the player that instance uses.
        NavigationViewModel viewModel = new ViewModelProvider(activity,
                ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()))
                .get(NavigationViewModel.class);
        try {
            // Proxy.newProxyInstance accepts only interfaces. Its failure, like any reflection
            // failure here, ends in the catch block below.
            Class ISpeechPlayer = Class.forName(SpeechPlayer.class.getName());
            Field ISpeechPlayerFiled = NavigationViewModel.class.getDeclaredField("speechPlayer");
            ISpeechPlayerFiled.setAccessible(true);
            Object speechPlayer = ISpeechPlayerFiled.get(viewModel);
            // Wrap the speech player in a proxy that records every "play" call before delegating
            ISpeechPlayerFiled.set(viewModel, Proxy.newProxyInstance(ISpeechPlayer.getClassLoader(), new Class[]{ISpeechPlayer}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Only play is logged. Every other method is forwarded unchanged, and play
                    // takes a SpeechAnnouncement as its first argument.
                    if ("play".equals(method.getName())) {
                        SpeechAnnouncement speechAnnouncement = (SpeechAnnouncement) args[0];

                        ReplaySpeechEventModel replaySpeechEventModel = new ReplaySpeechEventModel(new ReplaySpeechEventModel.Data(speechAnnouncement.announcement()));
                        replaySpeechEventModel.setIndex(speechIndex);
                        replaySpeechEventModel.setTime(System.currentTimeMillis());
                        // Calling getTimeOffset also moves the reference time forward, so each
                        // offset measures from the previous announcement.
                        replaySpeechEventModel.setOffset(getTimeOffset());

                        NavDataManager.appendReplayReport(replaySpeechEventModel);
                        speechIndex++;
                    }
                    // Exceptions thrown by the original player arrive wrapped in
                    // InvocationTargetException.
                    return method.invoke(speechPlayer, args);
                }
            }));
        } catch (Exception e) {
            // On failure the stack trace is printed. The field is set as the last step, so the
            // view model keeps its original player.
            e.printStackTrace();
        }
    }

    /**
     * Example: with startNavigation at 10000 ms and announcements at 13000 and 20000 ms, the
     * offsets are 3000 and 7000. Without startNavigation, the first offset is the whole
     * elapsedRealtime value.
     */
    public static long getTimeOffset(){

        long nowTime = SystemClock.elapsedRealtime();
        long offset = nowTime - speechStartTime;
        speechStartTime = nowTime;
        return offset;
    }
}
