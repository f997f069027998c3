/*
 * Speaks navigation announcements through the platform TextToSpeech engine, creating the engine at
 * construction and queuing announcements until it is initialized. The engine's init callback picks
 * a locale, sets audio attributes, marks the player ready and drains the queue through play; a
 * failed init discards the engine so the next play recreates it. State is shared through volatile
 * flags: initializing blocks overlapping fresh creations, ready decides whether play speaks or
 * queues, and released makes every path return after onDestroy. The queue itself is guarded by
 * queueLock.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.voice.SpeechAnnouncement;
import ai.garvevel.navigation.ui.voice.SpeechPlayer;

import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;

import timber.log.Timber;

public final class TtsSpeechPlayer implements SpeechPlayer {

    /**
     * The application context is held, so the engine does not keep an Activity alive.
     */
    public final Context appContext;
    public final String localeTag;
    public final SpeechCallbacks callbacks;

    /**
     * Main-looper handler for delayed creation and init retries; onDestroy drops everything still
     * scheduled on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * These fields are written from the init callback and retry runnables as well as from callers.
     */
    public volatile TextToSpeech tts;
    /**
     * ready is also set after creation or init fails, so a later play goes past the queue, finds
     * tts null and recreates the engine.
     */
    public volatile boolean ready = false;
    public volatile boolean released = false;
    public volatile boolean initializing = false;

    /**
     * Created lazily by enqueue; null means nothing has been queued yet.
     */
    public Queue<SpeechAnnouncement> pendingAnnouncements;
    public final Object queueLock = new Object();

    /**
     * Before ready, play queues announcements even while muted; once ready, muted announcements
     * are dropped.
     */
    public boolean muted;

    public TtsSpeechPlayer(Application application, String localeTag, SpeechCallbacks callbacks) {
        this.appContext = application.getApplicationContext();
        this.localeTag = localeTag;
        this.callbacks = callbacks;
        // Creation starts at once; announcements played before init completes are queued.
        createEngine(0);
    }

    /**
     * attempt counts retries after the TextToSpeech constructor throws; 0 is a fresh request.
     */
    public final void createEngine(int attempt) {
        if (released) {
            return;
        }
        // A fresh request is ignored while a creation is in progress; retries pass because they
        // continue that same creation.
        if (attempt == 0 && initializing) {
            return;
        }
        initializing = true;
        try {
            // The init listener may run before the constructor returns and tts is assigned;
            // onEngineInit handles that case by waiting.
            tts = new TextToSpeech(appContext, status -> {
                try {
                    onEngineInit(status, localeTag, callbacks, 0);
                } catch (Throwable throwable) {
                    // Any throw from init handling drops the engine reference and restarts
                    // creation from attempt 0.
                    Timber.e(throwable, "Unexpected error during TTS onInit callback.");
                    tts = null;
                    ready = false;
                    initializing = false;
                    createEngine(0);
                }
            });
        } catch (Throwable throwable) {
            tts = null;
            // Attempts 0 through 3 give four tries 500 ms apart; after that, queued announcements
            // are dropped and ready is set so a later play starts again from attempt 0.
            if (attempt >= 3) {
                initializing = false;
                ready = true;
                Timber.e(throwable, "Failed to create TextToSpeech instance, retries exhausted.");
                synchronized (queueLock) {
                    if (pendingAnnouncements != null) {
                        pendingAnnouncements.clear();
                    }
                }
            } else {
                // For example, attempt 1 throws, so attempt 2 runs 500 ms later on the main
                // looper.
                final int nextAttempt = attempt + 1;
                handler.postDelayed(() -> createEngine(nextAttempt), 500);
            }
        }
    }

    /**
     * retryCount counts 16 ms waits for tts to be assigned before init proceeds.
     */
    public final void onEngineInit(
            int status,
            String localeTag,
            SpeechCallbacks callbacks,
            int retryCount
    ) {
        if (released) {
            initializing = false;
            return;
        }

        // Waits five times in 16 ms steps, about 80 ms in all, then gives up and recreates the
        // engine from scratch.
        if (tts == null) {
            if (retryCount >= 5) {
                Timber.e("TTS onInit fired before assignment and retries exhausted, recreate TTS.");
                initializing = false;
                ready = false;
                createEngine(0);
            } else {
                handler.postDelayed(
                        () -> onEngineInit(status, localeTag, callbacks, retryCount + 1),
                        16L
                );
            }
            return;
        }

        if (!released && tts != null) {
            try {
                tts.setOnUtteranceProgressListener(new SpeechProgressListener(callbacks));
            } catch (Throwable throwable) {
                // A failure here is only logged; init continues without the utterance listener.
                Timber.w(throwable, "Failed to set utterance listener.");
            }
        }

        // A non-success status discards the engine and marks the player ready with none, so the
        // next play starts a fresh engine. Queued announcements are held until that init drains.
        if (status == TextToSpeech.SUCCESS) {
            final Locale targetLocale;
            try {
                // An empty tag uses the default format locale on API 24 and above, or the plain
                // default before that; otherwise underscores become hyphens, so en_GB parses as
                // en-GB.
                targetLocale = TextUtils.isEmpty(localeTag)
                        ? (Build.VERSION.SDK_INT >= 24
                        ? Locale.getDefault(Locale.Category.FORMAT)
                        : Locale.getDefault())
                        : Locale.forLanguageTag(localeTag.replace('_', '-'));
            } catch (Throwable throwable) {
                // If building the locale throws, the default is used and setup finishes the same
                // way as the normal path.
                Timber.w(throwable, "localeFrom failed for: %s, fallback to default", localeTag);
                Locale fallback = Build.VERSION.SDK_INT >= 24
                        ? Locale.getDefault(Locale.Category.FORMAT)
                        : Locale.getDefault();
                applyLocale(fallback);
                ready = true;
                configureAudioAttributes();
                initializing = false;
                drainQueue();
                return;
            }

            applyLocale(targetLocale);
            // ready must be set before drainQueue, or each drained announcement would be queued
            // again by play instead of spoken.
            ready = true;
            configureAudioAttributes();
            initializing = false;
            drainQueue();
        } else {
            Timber.e("TTS init failed with status=%d, discarding engine.", status);
            // The field is cleared before shutdown so concurrent paths see null rather than a
            // dying engine.
            TextToSpeech deadTts = tts;
            tts = null;
            if (deadTts != null) {
                try {
                    deadTts.shutdown();
                } catch (Throwable throwable) {
                    Timber.w(throwable, "TTS shutdown failed after init failure.");
                }
            }
            ready = true;
            initializing = false;
        }
    }

    /**
     * Tries locales in order until one is both available and accepted: the target (or the default
     * if null), the system default, en-US, Locale.US, then English. isLocaleUsable sets the
     * language as a side effect, so the first success becomes the active voice.
     */
    public final void applyLocale(Locale target) {
        if (released || tts == null) {
            return;
        }

        Locale use = (target != null) ? target
                : (Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.FORMAT) : Locale.getDefault());

        // For example, target fr-CA unsupported but system default de-DE supported: de-DE is set
        // and the method returns.
        if (isLocaleUsable(tts, use)) {
            return;
        }
        Locale sysLocale = (Build.VERSION.SDK_INT >= 24
                ? Locale.getDefault(Locale.Category.FORMAT)
                : Locale.getDefault());

        if (isLocaleUsable(tts, sysLocale)) {
            return;
        }
        if (isLocaleUsable(tts, Locale.forLanguageTag("en-US"))) {
            return;
        }
        if (isLocaleUsable(tts, Locale.US)) {
            return;
        }
        if (isLocaleUsable(tts, Locale.ENGLISH)) {
            return;
        }
        // With no usable locale, the engine keeps whatever language it already had.
        Timber.w("No supported TTS locale found, continue with engine default voice.");
    }

    /**
     * Null announcements are dropped; the deque is created on first use, under the lock.
     */
    public final void enqueue(SpeechAnnouncement announcement) {
        if (announcement == null) {
            return;
        }
        synchronized (queueLock) {
            if (pendingAnnouncements == null) {
                pendingAnnouncements = new ArrayDeque<>();
            }
            pendingAnnouncements.add(announcement);
        }
    }

    /**
     * Polls one announcement at a time under the lock but calls play outside it, so the lock is
     * never held while speaking; released is checked before each announcement, so onDestroy stops
     * a drain midway.
     */
    public final void drainQueue() {
        if (released) {
            return;
        }
        while (!released) {
            final SpeechAnnouncement next;
            synchronized (queueLock) {
                if (pendingAnnouncements == null || pendingAnnouncements.isEmpty()) {
                    break;
                }
                next = pendingAnnouncements.poll();
            }
            if (next == null) {
                break;
            }
            play(next);
        }
    }

    public final void configureAudioAttributes() {
        if (tts == null) {
            return;
        }
        try {
            // Marks the output as spoken navigation guidance so the system treats it as such.
            tts.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
            );
        } catch (Throwable throwable) {
            Timber.w(throwable, "Failed to set AudioAttributes for TTS.");
        }
    }

    /**
     * Checks run in order: released drops everything, not ready queues, then null, empty or muted
     * announcements are dropped.
     */
    @Override
    public final void play(SpeechAnnouncement announcement) {
        if (released) {
            return;
        }
        if (!ready) {
            enqueue(announcement);
            return;
        }
        if (announcement == null || TextUtils.isEmpty(announcement.announcement()) || muted) {
            return;
        }

        final String announcementText = announcement.announcement();
        // Each utterance id is a fixed prefix plus the current nanoTime value.
        final String utteranceId = "nb_tts_" + System.nanoTime();
        // tts is read once into a local so a concurrent onDestroy or failed init cannot null it
        // between the check and the speak call.
        final TextToSpeech currentTts = this.tts;
        if (currentTts == null) {
            // A ready player without an engine queues the announcement again and starts a fresh
            // engine, whose init drains it.
            enqueue(announcement);
            ready = false;
            createEngine(0);
            return;
        }

        try {
            // QUEUE_ADD appends behind speech already in progress instead of interrupting it; the
            // null argument passes no extra parameters.
            currentTts.speak(
                    announcementText,
                    TextToSpeech.QUEUE_ADD,
                    null,
                    utteranceId
            );
        } catch (Throwable throwable) {
            Timber.e(throwable, "TTS speak failed.");
        }
    }

    @Override
    public final boolean isMuted() {
        return muted;
    }

    /**
     * Muting also stops current speech; unmuting affects only later plays.
     */
    @Override
    public final void setMuted(boolean muted) {
        this.muted = muted;
        if (muted && !released && tts != null) {
            try {
                if (tts.isSpeaking()) {
                    tts.stop();
                }
            } catch (Throwable throwable) {
                Timber.w(throwable, "TTS mute stop failed.");
            }
        }
    }

    /**
     * Off-route events trigger nothing in this player.
     */
    @Override
    public final void onOffRoute() {
    }

    /**
     * Sets released first so every callback, retry or play arriving later returns early, then
     * removes all pending handler work, tears down the engine and empties the queue.
     */
    @Override
    public final void onDestroy() {
        released = true;
        initializing = false;
        handler.removeCallbacksAndMessages(null);

        // tts is cleared before stop and shutdown so other paths see null rather than an engine
        // being torn down.
        TextToSpeech ttsReference = this.tts;
        tts = null;
        if (ttsReference != null) {
            try {
                // stop and shutdown are wrapped separately so a failing stop still lets shutdown
                // run.
                ttsReference.stop();
            } catch (Throwable stopThrowable) {
                Timber.w(stopThrowable, "TTS stop failed during destroy.");
            }
            try {
                ttsReference.shutdown();
            } catch (Throwable shutdownThrowable) {
                Timber.w(shutdownThrowable, "TTS shutdown failed during destroy.");
            }
        }
        synchronized (queueLock) {
            if (pendingAnnouncements != null) {
                pendingAnnouncements.clear();
            }
        }
    }

    /**
     * Returns false when released, when there is no engine, or when the engine throws.
     */
    @Override
    public final boolean isSpeaking() {
        if (released) {
            return false;
        }
        TextToSpeech currentTts = tts;
        if (currentTts == null) {
            return false;
        }
        try {
            return currentTts.isSpeaking();
        } catch (Throwable throwable) {
            Timber.w(throwable, "TTS isSpeaking failed.");
            return false;
        }
    }

    /**
     * Unlike setMuted, leaves the muted flag alone, so later announcements still play.
     */
    @Override
    public final void stop() {
        if (released) {
            return;
        }
        TextToSpeech currentTts = tts;
        if (currentTts == null) {
            return;
        }
        try {
            if (currentTts.isSpeaking()) {
                currentTts.stop();
            }
        } catch (Throwable throwable) {
            Timber.w(throwable, "TTS stop failed.");
        }
    }

    /**
     * Negative results from the TextToSpeech language checks mean missing data or no support,
     * while zero and above mean some level of support; for example, LANG_COUNTRY_AVAILABLE (1)
     * passes and LANG_MISSING_DATA (-1) fails. A true result leaves the engine set to that locale.
     */
    public static boolean isLocaleUsable(TextToSpeech tts, Locale locale) {
        if (locale == null) {
            return false;
        }
        try {
            int available = tts.isLanguageAvailable(locale);
            if (available < 0) {
                return false;
            }
        } catch (Throwable throwable) {
            Timber.w(throwable, "isLanguageAvailable failed for locale=%s", locale);
            return false;
        }

        int setResult;
        try {
            // Availability alone is not enough; setLanguage must also return a non-negative
            // result.
            setResult = tts.setLanguage(locale);
        } catch (Throwable throwable) {
            Timber.w(throwable, "setLanguage failed for locale=%s", locale);
            return false;
        }

        return setResult >= 0;
    }
}
