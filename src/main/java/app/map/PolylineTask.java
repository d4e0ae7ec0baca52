/*
 * Runnable that captures a route request at construction and, when run, hands every captured value
 * to the drawRoute method of TabActivity$2 in one call. The fields are final and set once, so
 * running the task more than once repeats the identical call. The latch is only forwarded and is
 * never counted down here.
 */
package app.map;

import com.talvario.drivewell.app.TabActivity$2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.util.concurrent.CountDownLatch;

/** Runnable that forwards its captured arguments to TabActivity$2. */
public final class PolylineTask implements Runnable {
    private final TabActivity$2 tabActivity;
    private final String tag;
    private final CountDownLatch latch;
    private final String label;
    private final LatLng origin;
    private final LatLng destination;
    private final PolylineOptions polylineOptions;
    private final LatLngBounds bounds;
    private final Disposable handler;
    private final Observer observer;

    public PolylineTask(TabActivity$2 tabActivity, String tag, String label, LatLng origin, LatLng destination, PolylineOptions polylineOptions, LatLngBounds bounds, Disposable handler, Observer observer, CountDownLatch latch) {
        this.tabActivity = tabActivity;
        this.tag = tag;
        this.label = label;
        this.origin = origin;
        this.destination = destination;
        this.polylineOptions = polylineOptions;
        this.bounds = bounds;
        this.handler = handler;
        this.observer = observer;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Arguments follow the constructor's order without the receiver, so a change to either
        // order has to be matched in the other.
        this.tabActivity.drawRoute(this.tag, this.label, this.origin, this.destination, this.polylineOptions, this.bounds, this.handler, this.observer, this.latch);
    }
}
