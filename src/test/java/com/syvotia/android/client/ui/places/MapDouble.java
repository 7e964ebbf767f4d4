/*
 * MapDouble sits behind the library's real GoogleMap, CameraUpdateFactory and
 * BitmapDescriptorFactory: create installs reflective proxies for their delegates, so the app's
 * ordinary map calls reach this object's camera fields and marker list. Camera updates are
 * Runnables made by the factory proxy, and they run only when moveCamera unwraps them; the
 * camera-change callback then follows on the main looper, while pan calls it at once. Conversions
 * between the screen and the world use Web Mercator at 256 px per tile times the display density,
 * over the view's size. Listeners are reached through call, so tap and pan need the app to have
 * set them first.
 */
package com.syvotia.android.client.ui.places;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A test double of the GoogleMap that Play services hands to onMapReady: a Web Mercator camera over
 * the MapView's size, markers, and the camera-change, marker-click and snapshot callbacks, behind
 * the library's own GoogleMap, CameraUpdateFactory and BitmapDescriptorFactory.
 */
public final class MapDouble {

    public double lat, lng;
    public float zoom;
    public final List<Object[]> markers = new ArrayList<>();   // {zzt, MarkerOptions, String[] snippet}
    /**
     * Both listeners are null until the app sets them, and call needs a non-null target.
     */
    Object cameraListener, clickListener;
    final View view;
    final Handler main = new Handler(Looper.getMainLooper());

    MapDouble(View view) {
        this.view = view;
    }

    /** The GoogleMap of a map shown in the view. */
    public static MapDouble create(View view, GoogleMap[] out) {
        final MapDouble map = new MapDouble(view);
        // The factory delegate is set statically, so it serves every map until replaced; each
        // Runnable reads map.zoom or map.lat when it runs, not when it is built.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, final Object[] a) {
                return ObjectWrapper.wrap(new Runnable() {
                    @Override
                    public void run() {
                        // zoomTo keeps the centre, and newLatLngBounds passes its padding on to
                        // fit.
                        if (m.getName().equals("newLatLng")) map.moveTo((LatLng) a[0], map.zoom);
                        else if (m.getName().equals("zoomTo")) map.moveTo(new LatLng(map.lat, map.lng), (Float) a[0]);
                        else if (m.getName().equals("newLatLngBounds")) map.fit((LatLngBounds) a[0], (Integer) a[1]);
                        else throw new UnsupportedOperationException(m.getName());
                    }
                });
            }
        }));
        BitmapDescriptorFactory.zza(proxy(zze.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                // A descriptor just wraps its argument unchanged.
                return ObjectWrapper.wrap(a[0]);
            }
        }));
        out[0] = new GoogleMap(proxy(IGoogleMapDelegate.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) throws Exception {
                switch (m.getName()) {
                    // Tilt and bearing are always 0.
                    case "getCameraPosition": return new CameraPosition(new LatLng(map.lat, map.lng), map.zoom, 0, 0);
                    case "moveCamera":
                        ((Runnable) ObjectWrapper.unwrap((IObjectWrapper) a[0])).run();
                        // The listener is told only after moveCamera has returned, on the main
                        // looper, and it sees the camera already moved.
                        map.main.post(new Runnable() {
                            @Override
                            public void run() {
                                map.call(map.cameraListener, "onCameraChange", new CameraPosition(new LatLng(map.lat, map.lng), map.zoom, 0, 0));
                            }
                        });
                        return null;
                    // clear empties the markers but keeps both listeners.
                    case "clear": map.markers.clear(); return null;
                    case "addMarker": return map.marker((MarkerOptions) a[0]);
                    case "getProjection": return map.projection();
                    case "setOnCameraChangeListener": map.cameraListener = a[0]; return null;
                    case "setOnMarkerClickListener": map.clickListener = a[0]; return null;
                    case "snapshot": {
                        final Object callback = a[0];
                        map.main.post(new Runnable() {
                            @Override
                            public void run() {
                                // createBitmap rejects zero sizes, so a view not yet laid out
                                // still yields a 1 x 1 blank snapshot.
                                map.call(callback, "onSnapshotReady", Bitmap.createBitmap(Math.max(1, map.view.getWidth()), Math.max(1, map.view.getHeight()), Bitmap.Config.ARGB_8888));
                            }
                        });
                        return null;
                    }
                    default: return null;
                }
            }
        }));
        return map;
    }

    /** The user taps the marker whose snippet holds the text; returns whether the app took the tap. */
    public boolean tap(String snippetPart) {
        for (Object[] marker : markers)
            if (((String[]) marker[2])[0].contains(snippetPart)) return (Boolean) call(clickListener, "zza", marker[0]);
        throw new AssertionError(snippetPart + " has no marker");
    }

    /** The user pans the map. */
    public void pan(double lat, double lng) {
        // Unlike moveCamera, this informs the listener synchronously.
        moveTo(new LatLng(lat, lng), zoom);
        call(cameraListener, "onCameraChange", new CameraPosition(new LatLng(lat, lng), zoom, 0, 0));
    }

    /** The snippets of the markers, as the app set them. */
    public List<String> snippets() {
        List<String> out = new ArrayList<>();
        for (Object[] marker : markers) out.add(((String[]) marker[2])[0]);
        return out;
    }

    void moveTo(LatLng target, float z) {
        lat = target.latitude;
        lng = target.longitude;
        zoom = z;
    }

    void fit(LatLngBounds b, int padding) {
        LatLng c = b.getCenter();
        // The padding is taken off both sides, and at least 1 px is kept.
        double w = Math.max(1, view.getWidth() - 2 * padding), h = Math.max(1, view.getHeight() - 2 * padding);
        double dx = Math.max(1e-9, x(b.northeast.longitude) - x(b.southwest.longitude));
        double dy = Math.max(1e-9, y(b.southwest.latitude) - y(b.northeast.latitude));
        // The zoom is log2 of the smaller ratio, capped at 21: bounds 90° wide give dx 0.25, and
        // with w 1000 that is 4000, or about 11.97; a single-point bounds hits the 1e-9 floor and
        // the cap.
        moveTo(c, (float) Math.min(21, Math.log(Math.min(w / dx, h / dy)) / Math.log(2)));
    }

    double scale(float z) {
        // Gives the world's width in pixels at zoom z: at zoom 0 and density 1 it is 256, and each
        // zoom step doubles it.
        return 256 * Math.pow(2, z) * view.getResources().getDisplayMetrics().density;
    }

    /** World x, y at zoom 0 (0..1). */
    static double x(double lng) {
        // Longitude -180 maps to 0, 0 to 0.5 and 180 to 1.
        return (lng + 180) / 360;
    }

    static double y(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        // Latitude 0 maps to 0.5, and northern latitudes give smaller values, as screen y grows
        // downward.
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    LatLng at(double px, double py) {
        // The pixel's offset from the view centre, divided by the scale, is added to the camera's
        // world position.
        double wx = x(lng) + (px - view.getWidth() / 2.0) / scale(zoom);
        double wy = y(lat) + (py - view.getHeight() / 2.0) / scale(zoom);
        // Inverse Mercator: wy 0.5 gives atan(sinh 0), which is latitude 0.
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(latitude, wx * 360 - 180);
    }

    Object projection() {
        return proxy(IProjectionDelegate.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                if (m.getName().equals("fromScreenLocation")) {
                    Point pt = (Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    return at(pt.x, pt.y);
                }
                if (m.getName().equals("getVisibleRegion")) {
                    // The near corners are the bottom edge and the far corners the top, so the
                    // bounds run from bottom-left to top-right.
                    LatLng nl = at(0, view.getHeight()), nr = at(view.getWidth(), view.getHeight()), fl = at(0, 0), fr = at(view.getWidth(), 0);
                    return new VisibleRegion(nl, nr, fl, fr, new LatLngBounds(nl, fr));
                }
                throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    Object marker(final MarkerOptions options) {
        final String[] snippet = {null};
        // The shared arrays let the list entry and the proxy's handler see the same snippet the
        // app sets later.
        final Object[] self = new Object[3];
        zzt marker = proxy(zzt.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                switch (m.getName()) {
                    case "setSnippet": snippet[0] = (String) a[0]; return null;
                    case "getSnippet": return snippet[0];
                    case "getPosition": return options.getPosition();
                    case "zzj": return a == null ? System.identityHashCode(p) : p == a[0];
                    // Ids come from the identity hash, so each proxy gets its own id.
                    case "getId": return "m" + System.identityHashCode(p);
                    default: return null;
                }
            }
        });
        self[0] = marker;
        self[1] = options;
        self[2] = snippet;
        markers.add(self);
        return marker;
    }

    Object call(Object target, String name, Object arg) {
        // The search covers the interfaces declared on the class and its superclasses; the first
        // method with that name and a single parameter accepting arg is invoked, and a missing
        // method fails with its name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
          for (Class<?> type : c.getInterfaces())
            for (Method m : type.getMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInstance(arg)) {
                    try {
                        return m.invoke(target, arg);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
        throw new AssertionError(name);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, final InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                // Object methods never reach the handlers: equals and hashCode go by identity, and
                // toString gives the interface's simple name.
                if (m.getDeclaringClass() == Object.class)
                    return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? (Object) System.identityHashCode(p) : type.getSimpleName();
                return handler.invoke(p, m, a);
            }
        });
    }
}
