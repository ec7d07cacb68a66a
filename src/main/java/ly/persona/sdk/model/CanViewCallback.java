/*
 * A single callback that answers whether the user may view an ad.
 */
package ly.persona.sdk.model;

public interface CanViewCallback {

    void canView(boolean canView);
}
