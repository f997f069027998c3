/*
 * Mutable walk state passed between calls of the NavigationRouteUtils slicing methods. It holds
 * where the last walk stopped, the line it produced, a point list that sliceRouteLine appends to,
 * and a cache of recent segment lengths that sliceRouteLineCached uses to step back.
 */
package ai.garvevel.navigation.ui.dissolvable;

import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;

import java.util.ArrayList;
import java.util.List;

public class SliceRouteLineResult {

    private int index;// 存放上一次计算完的路由的最后一个点在路由中的索引值
    private List<Point> points;
    private LineString lineString;
    private double distance = 0;// 存放上一次计算完的路由的最后一个点距离起点的距离值
    private final int maxDistances =50; //缓存大小
    private List<Double> distances;

    public SliceRouteLineResult(){
        points = new ArrayList<>(2);
        distances =new ArrayList<>();

    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    public LineString getLineString() {
        return lineString;
    }

    public void setLineString(LineString lineString) {
        this.lineString = lineString;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Drops the oldest length once more than 50 are held, so the list keeps the most recent
     * lengths with the newest last.
     */
    public void addDistance(double  distance){
        this.distances.add(distance);
        if(this.distances.size() > maxDistances){
            this.distances.remove(0);
        }

    }

    /**
     * Returns the live list, from which sliceRouteLineCached removes entries directly.
     */
    public List<Double> getDistances() {
        return distances;
    }
}
