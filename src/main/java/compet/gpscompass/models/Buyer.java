/*
 * Holds a buyer's email and whether they own the pro upgrade, both marked for Gson serialization.
 */
package compet.gpscompass.models;

import com.google.gson.annotations.Expose;

public class Buyer {

    @Expose public String email;
    @Expose public boolean isPro;
}
