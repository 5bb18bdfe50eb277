/*
 * Constants naming the app's own map-receive and C2D message permissions as package-qualified
 * strings.
 */
package compet.gpscompass;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "compet.gpscompass.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "compet.gpscompass.permission.C2D_MESSAGE";
    }
}
