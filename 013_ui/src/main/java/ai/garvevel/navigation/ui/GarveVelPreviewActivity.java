/*
 * Steps through a route's maneuvers one at a time on a map. onCreate reads a serialized
 * DirectionsRoute from the launching intent, and initIndexMap turns each step whose geometry
 * decodes into points into a RouteIndexed entry keyed by a running counter. Once the map style
 * loads, the route is drawn and entry currentIndex is shown. The right and left image buttons move
 * currentIndex within 0..latestIndex, and each move calls updateMap, which draws a maneuver arrow
 * and eases the camera to that entry's point and bearing. Every lifecycle callback of the activity
 * is forwarded to the MapView.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.camera.CameraUpdate;
import ai.garvevel.maps.camera.CameraUpdateFactory;
import ai.garvevel.maps.core.MapView;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.core.OnMapReadyCallback;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.ui.map.NavGarvevelMap;
import ai.garvevel.navigation.ui.preview.RouteIndexed;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GarveVelPreviewActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Intent extra key under which onCreate expects the route as a Serializable DirectionsRoute.
     */
    public static String KEY_OF_ROUTE = "directions_route_key";

    MapView mapView;
    ImageView rightImageView;
    ImageView leftImageView;
    private Toolbar toolbar;
    private NavGarvevelMap navGarvevelMap;
    private GarvevelMap mGarvevelMap;
    DirectionsRoute mRoute;
    /**
     * Preview entries keyed 0..latestIndex with no gaps, because the counter only advances for
     * steps that produced an entry.
     */
    private final Map<Integer, RouteIndexed> indexedMap = new HashMap<>();
    /**
     * Key of the last entry. It stays 0 when the route yields no entries, so increaseIndex then
     * clamps straight back to 0.
     */
    private int latestIndex = 0;
    /**
     * Entry currently shown: onStyleLoaded reads it for the first draw, and the arrow buttons move
     * it.
     */
    private int currentIndex = 0;

    /**
     * Walks every leg and step in order and stores one entry per step whose geometry decodes to at
     * least one point. Steps with empty or missing geometry are skipped, so there can be fewer
     * entries than steps. The next step is looked up only within the same leg, so the last step of
     * each leg gets a null nextStep even when another leg follows.
     */
    private void initIndexMap(DirectionsRoute mRoute) {
        indexedMap.clear();
        int indexCount = 0;
        LegStep lastStep = null;
        for (int i = 0; i < mRoute.legs().size(); i++) {
            RouteLeg leg = mRoute.legs().get(i);
            for (int j = 0; j < leg.steps().size(); ) {
                LegStep step = leg.steps().get(j);
                LegStep nextStep = null;
                if (j + 1 < leg.steps().size()) {
                    nextStep = leg.steps().get(j + 1);
                }
                Point bearingCaptureLocation;
                // The points are decoded from this step's own geometry.
                List<Point> points = decodeStepPoints(step.geometry(), mRoute.precision());
                if (nextStep != null) {
                    bearingCaptureLocation = nextStep.maneuver().location();
                } else {
                    // For a leg's last step the capture point falls back to the end of the step's
                    // own geometry, or to null when that geometry is empty.
                    bearingCaptureLocation = points == null || points.isEmpty() ? null : points.get(points.size() - 1);
                }
                Point location = step.maneuver().location();
                if (points != null && !points.isEmpty()) {
                    Point aPoint = points.get(0);
                    Point bPoint;
                    if (nextStep != null) {
                        bPoint = nextStep.maneuver().location();
                    } else {
                        bPoint = points.get(points.size() - 1);

                    }
                    // Bearing runs from the step's first decoded point to the next maneuver, or to
                    // the step's last point for a leg's final step. For example, a step heading
                    // due east gives about 90 degrees, and showArrowAndUpdateCamera later turns
                    // the camera to that bearing.
                    double bearing = (aPoint == null || bPoint == null) ? 0 : TurfMeasurement.bearing(aPoint, bPoint);
                    // j and i record the step's position and its leg's position. The last argument
                    // is the leg's final step index, for example 4 for a five-step leg.
                    indexedMap.put(indexCount, new RouteIndexed(bearingCaptureLocation, j, i, bearing, step, nextStep, leg.steps().size() - 1));
                    latestIndex = indexCount;
                    indexCount++;
                    lastStep = step;
                    j++;
                } else {
                    j++;
                }
            }
        }
    }

    /**
     * Returns null rather than an empty list when the geometry string is null or empty, so callers
     * check for null before reading the size.
     */
    private List<Point> decodeStepPoints(String geometry, int precision) {
        List<Point> results = null;
        if (!TextUtils.isEmpty(geometry)) {
            results = PolylineUtils.decode(geometry, precision);
        }
        return results;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_preview);
        mapView = findViewById(R.id.mapView);
        rightImageView = findViewById(R.id.right_btn);
        leftImageView = findViewById(R.id.left_btn);
        mapView.onCreate(savedInstanceState);
        // If the extra is missing, mRoute is null and initIndexMap then fails on mRoute.legs().
        mRoute = (DirectionsRoute) getIntent().getSerializableExtra(KEY_OF_ROUTE);
        assert mRoute != null;
        initIndexMap(mRoute);
        // The index map is built before getMapAsync, so it is already filled when the style
        // callback triggers the first updateMap.
        mapView.getMapAsync(this);
        rightImageView.setOnClickListener(this);
        leftImageView.setOnClickListener(this);
        String title = getResources().getString(R.string.preview);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }

        // 启用AppBar的返回按钮
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(@NonNull GarvevelMap garvevelMap) {
        mGarvevelMap = garvevelMap;
        // navGarvevelMap is created only once the style has loaded. Every arrow draw goes
        // through it, so updateMap depends on this callback having run.
        garvevelMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                navGarvevelMap = new NavGarvevelMap(mapView, mGarvevelMap);
                navGarvevelMap.updateLocationLayerRenderMode(4);
                navGarvevelMap.drawRoute(mRoute);
                // A short 100 ms ease for the first view; button taps use 1000 ms.
                updateMap(currentIndex, 100);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == rightImageView.getId()) {
            increaseIndex();
        } else if (view.getId() == leftImageView.getId()) {
            decreaseIndex();
        }
    }

    /**
     * Advances one entry, clamps at latestIndex and disables the right button there. For example,
     * with latestIndex 3 and currentIndex 3, a tap leaves it at 3.
     */
    void increaseIndex() {
        currentIndex++;
        if (currentIndex >= latestIndex) {
            currentIndex = latestIndex;
            rightImageView.setEnabled(false);
            if (!leftImageView.isEnabled()) {
                leftImageView.setEnabled(true);
            }
        } else {
            rightImageView.setEnabled(true);
        }
        updateMap(currentIndex, 1000);
    }

    /**
     * Mirrors increaseIndex at the low end: clamps at 0 and disables the left button there.
     */
    void decreaseIndex() {
        currentIndex--;
        if (currentIndex <= 0) {
            currentIndex = 0;
            leftImageView.setEnabled(false);
            if (!rightImageView.isEnabled()) {
                rightImageView.setEnabled(true);
            }
        } else {
            leftImageView.setEnabled(true);
        }
        updateMap(currentIndex, 1000);
    }

    /**
     * color is a color resource id resolved through getResources. SRC_ATOP tints only the
     * drawable's existing pixels, so its shape is kept.
     */
    void updateImageColor(ImageView iv, int color) {
        Drawable drawable = iv.getDrawable();
        drawable.setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        iv.setImageDrawable(drawable);
    }

    void updateMap(int index, int duration) {

        RouteIndexed indexed = indexedMap.get(index);
        // A missing key, for example when no step was indexed, leaves the map unchanged.
        // Before the style has loaded the map is not ready; onStyleLoaded shows currentIndex later.
        if (indexed == null || navGarvevelMap == null) {
            return;
        }
        showArrowAndUpdateCamera(indexed, duration);
    }

    /**
     * Draws the arrow from this step's decoded points toward the next step's points. It then eases
     * the camera to the entry's location at zoom 17, turned to the stored bearing. The location
     * must be non-null because its latitude and longitude are read directly.
     */
    void showArrowAndUpdateCamera(RouteIndexed indexed, int duration) {
        Point point = indexed.getLocation();
        LegStep currentStep = indexed.getStep();
        LegStep nextStep = indexed.getNextStep();
        List<Point> currentPoints = null, nextPoints = null;
        if (currentStep != null) {
            currentPoints = decodeStepPoints(currentStep.geometry(), mRoute.precision());
        }
        // Without a next step the arrow is drawn along the current step's geometry
        nextPoints = decodeStepPoints(currentStep.geometry(), mRoute.precision());
        if (nextStep != null) {
            nextPoints = decodeStepPoints(nextStep.geometry(), mRoute.precision());
        }
        navGarvevelMap.addUpcomingManeuverArrowByStep(currentPoints, nextPoints);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new ai.garvevel.maps.geometry.LatLng(point.latitude(), point.longitude()))
                .zoom(17)
                .bearing(indexed.getBearing())
                .build();


        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        // Both callbacks are empty, so finishing or cancelling the ease triggers nothing further.
        mGarvevelMap.easeCamera(cameraUpdate, duration,new GarvevelMap.CancelableCallback() {
            @Override
            public void onCancel() {
            	
            }

            @Override
            public void onFinish() {

            }
        });
    }
}
