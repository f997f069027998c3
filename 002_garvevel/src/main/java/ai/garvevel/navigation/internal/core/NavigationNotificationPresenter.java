/*
 * Shows navigation progress as an ongoing notification whose collapsed and expanded views hold the
 * next instruction, the distance left on the step, the arrival time and a maneuver icon. The
 * constructor resolves the language and unit, creates the distance formatter and, on Android O and
 * later, the channel. It then builds a first notification so that getNotification has something to
 * return. Each updateNotification call rebuilds both views, fills them from the progress and
 * reposts under one fixed id, replacing the previous notification.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.navigation.core.R;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.notification.NavigationNotification;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.utils.DistanceFormatter;
import ai.garvevel.navigation.core.utils.LocaleUtils;
import ai.garvevel.navigation.core.utils.ManeuverUtils;
import ai.garvevel.navigation.core.utils.PointsUtils;
import ai.garvevel.navigation.core.utils.time.TimeFormatter;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public final class NavigationNotificationPresenter implements NavigationNotification {
    public final NotificationManager notificationManager;
    /**
     * A resource format string whose single argument receives the formatted arrival time.
     */
    public final String etaFormat;
    public final DistanceFormatter distanceFormatter;
    /**
     * Read once from the system setting at construction, so a later change is not picked up.
     */
    public final boolean use24Hour;
    public Notification notification;

    public final GarvevelNav navigation;
    public String instructionText;
    public SpannableString distanceText;
    /**
     * Replaced on every buildNotification call, so views must be filled after building, not
     * before.
     */
    public RemoteViews collapsedView;
    public RemoteViews expandedView;
    public final Context context;

    public NavigationNotificationPresenter(Application application, GarvevelNav navigation) {
        super();
        new NavigationStopReceiver(this);

        context = application.getApplicationContext();
        this.navigation = navigation;
        etaFormat = application.getString(R.string.eta_format);
        RouteRequestParams params = navigation.getRoute().routeOptions();
        String language = application.getResources().getConfiguration().getLocales().get(0).getLanguage();
        String unit = new LocaleUtils().getUnitTypeForLocale(application.getResources().getConfiguration().getLocales().get(0));
        // When route options are present, they override both values, even with null. For example,
        // options with a null unit end up metric whatever the locale says.
        if (params != null) {
            language = params.language();
            unit = params.unit();
        }
        if (language == null) {
            language = "en";
        }
        if (unit == null) {
            unit = "metric";
        }
        NavEngineConfig config = navigation.navEngineConfig();
        distanceFormatter = new DistanceFormatter(application, language, unit, config.roundingIncrement());
        notificationManager = (NotificationManager) application.getSystemService("notification");
        use24Hour = DateFormat.is24HourFormat(application);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel id must match the one passed to the builder in buildNotification, or
            // posts on Android O and later are not shown. Low importance keeps the notification
            // silent.
            NotificationChannel notificationChannel = new NotificationChannel("NAVIGATION_NOTIFICATION_CHANNEL",
                    application.getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        buildNotification(application);
    }

    @Override
    public Notification getNotification() {
        return notification;
    }

    @Override
    public int getNotificationId() {
        // The same id is used on every post, so each update replaces the single visible
        // notification.
        return 5678;
    }

    @Override
    public void onNavigationStopped(Context context) {

    }

    @Override
    public void updateNotification(NavProgress routeProgress) {
        // Building first matters: it swaps in fresh RemoteViews, and the text and images set below
        // go onto these new views that the builder renders.
        NotificationCompat.Builder notificationBuilder = buildNotification(this.context);
        LegStep step = routeProgress.currentLegProgress.currentStepProgress.currentStep;
        // Only the primary text of the first banner is shown. Without banners, no instruction text
        // is set on the fresh views.
        if (step.bannerInstructions() != null && step.bannerInstructions() != null && !step.bannerInstructions().isEmpty()) {
            instructionText = step.bannerInstructions().get(0).primary().text();
            collapsedView.setTextViewText(R.id.notificationInstructionText, instructionText);
            expandedView.setTextViewText(R.id.notificationInstructionText, instructionText);
        }
        distanceText = distanceFormatter.formatDistance(routeProgress.currentLegProgress.currentStepProgress.distanceRemaining);
        collapsedView.setTextViewText(R.id.notificationDistanceText, distanceText);
        expandedView.setTextViewText(R.id.notificationDistanceText, distanceText);
        Calendar eta = Calendar.getInstance();
        NavEngineConfig config = navigation.navEngineConfig();
        // Arrival is now plus durationRemaining, formatted with the configured time format and the
        // 24-hour setting.
        String arrival = TimeFormatter.formatTime(eta, routeProgress.durationRemaining, config.timeFormatType(), use24Hour);
        String arrivalText = String.format(etaFormat, arrival);
        collapsedView.setTextViewText(R.id.notificationArrivalText, arrivalText);
        expandedView.setTextViewText(R.id.notificationArrivalText, arrivalText);
        StepProgress stepProgress = routeProgress.currentLegProgress.currentStepProgress;
        // The icon shows the upcoming maneuver, falling back to the current step when there is no
        // upcoming step.
        LegStep upComingStep = stepProgress.upComingStep != null ? stepProgress.upComingStep : stepProgress.currentStep;
        int drivingSide = PointsUtils.calculateUTurnDirection(PointsUtils.obtainArrowPointsFrom(routeProgress));
        int maneuver = ManeuverUtils.getManeuverResource(upComingStep, drivingSide);
        collapsedView.setImageViewResource(R.id.maneuverImage, maneuver);
        expandedView.setImageViewResource(R.id.maneuverImage, maneuver);
        // Built from the builder created above, so it carries the views just filled.
        notificationManager.notify(getNotificationId(), notificationBuilder.build());
    }

    public NotificationCompat.Builder buildNotification(Context context) {
        // Night mode is read from the stored application context, not from the argument.
        int uiMode = this.context.getResources().getConfiguration().uiMode;
        boolean isDarkMode = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        String packageName = context.getPackageName();
        // Only the collapsed layout has a dark variant; the expanded layout is the same in both
        // modes.
        int layout = isDarkMode ? R.layout.collapsed_navigation_notification_dark_layout : R.layout.collapsed_navigation_notification_layout;
        collapsedView = new RemoteViews(packageName, layout);
        expandedView = new RemoteViews(context.getPackageName(), R.layout.expanded_navigation_notification_layout);
        Intent notifyIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (notifyIntent != null)
            notifyIntent.setPackage(null);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent. An app without
        // a launch activity gets a notification that opens nothing.
        PendingIntent notifyPendingIntent = notifyIntent == null ? null
                : PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing keeps the notification from being swiped away. The maximum priority applies on
        // versions without channels.
        NotificationCompat.Builder builder = (new NotificationCompat.Builder(context, "NAVIGATION_NOTIFICATION_CHANNEL"))
                .setContentIntent(notifyPendingIntent)
                .setCategory("navigation")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_navigation)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setOngoing(true);
        // The stored notification is built before any progress is filled in. Returning the builder
        // lets updateNotification build again after filling the views.
        notification = builder.build();
        return builder;
    }
}
