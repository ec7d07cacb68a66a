/*
 * The ad callbacks plus one that receives the list of loaded native ads; it does nothing unless
 * overridden.
 */
package ly.persona.sdk.listener;

import java.util.List;

import ly.persona.sdk.model.NativeDataSet;

public abstract class NativeAdListener extends AdListener {

    public void onNativeDataSetLoaded(List<NativeDataSet> list) {
    }
}
