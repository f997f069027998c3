/*
 * Records each spoken navigation announcement into the replay report by replacing the view model's
 * speechPlayer field with a dynamic proxy. startNavigation resets the shared static counter and
 * clock. Each play call through the proxy is logged with its index, wall-clock time and
 * elapsed-realtime gap since the previous event, then forwarded to the original player.
 * hookSpeechPlayer has to run after the activity can supply its view model, and announcements
 * played before it are not recorded.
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
     * Static, so every hooked player shares one sequence, and only startNavigation resets it.
     */
    public static int speechIndex = 0;
    public static long speechStartTime = 0;

    public static void startNavigation() {
        speechIndex = 0;
        speechStartTime = SystemClock.elapsedRealtime();
    }

    public static void hookSpeechPlayer(AppCompatActivity activity) {
        // Same owner and factory as the activity, so an existing NavigationViewModel for this
        // activity is returned rather than a new one.
        ViewModelProvider viewModelProvider = new ViewModelProvider(activity,
                ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()));
        NavigationViewModel viewModel = viewModelProvider.get(NavigationViewModel.class);
        try {
            Class ISpeechPlayer = Class.forName(SpeechPlayer.class.getName());
            // If the private field is missing or renamed, the exception is caught below and speech
            // goes unrecorded.
            Field ISpeechPlayerFiled = NavigationViewModel.class.getDeclaredField("speechPlayer");
            ISpeechPlayerFiled.setAccessible(true);
            // The original player is read before the field is overwritten so the proxy can
            // delegate to it.
            Object speechPlayer = ISpeechPlayerFiled.get(viewModel);
            // Proxy.newProxyInstance only accepts interfaces, so this works only while
            // SpeechPlayer is an interface.
            ISpeechPlayerFiled.set(viewModel, Proxy.newProxyInstance(ISpeechPlayer.getClassLoader(),
                        new Class[]{ISpeechPlayer}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if ("play".equals(method.getName())) {
                                ReplaySpeechEventModel eventModel = new ReplaySpeechEventModel(new ReplaySpeechEventModel.Data(((SpeechAnnouncement) args[0]).announcement()));
                                eventModel.setIndex(speechIndex);
                                eventModel.setTime(System.currentTimeMillis());
                                eventModel.setOffset(getTimeOffset());
                                NavDataManager.appendReplayReport(eventModel);
                                speechIndex++;
                            }
                            // Every method, play included, is forwarded with its arguments
                            // unchanged.
                            return method.invoke(speechPlayer, args);
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the gap since the previous call or since startNavigation, then moves the mark
     * forward. For example, calls at 1000 ms and 1500 ms after the start return 1000, then 500.
     */
    public static long getTimeOffset() {
        long nowTime = SystemClock.elapsedRealtime();
        long offset = nowTime - speechStartTime;
        speechStartTime = nowTime;
        return offset;
    }
}
