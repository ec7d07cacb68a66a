/*
 * Holds the filters for a campaign request and turns them into URL parameters, leaving out any
 * that are null or empty.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.List;

import ly.persona.sdk.model.UrlMap;

import ly.persona.sdk.task.CollectionUtils;

class CampaignParams {

    public List<String> cachedCampaignIds;
    public String connectionType;
    public String placementId;
    public Integer numOfCampaigns;

    CampaignParams(String connectionType, String placementId, Integer numOfCampaigns, List<String> cachedCampaignIds) {
        this.connectionType = connectionType;
        this.placementId = placementId;
        this.numOfCampaigns = numOfCampaigns;
        this.cachedCampaignIds = cachedCampaignIds;
    }

    /**
     * Each non-empty cached id is put under the same cachedCampaignIds key, one put per id, so
     * ["a", "", "b"] gives two puts and skips the empty one. A numOfCampaigns of 3 is written as
     * the string "3".
     */
    UrlMap<String, Object> toParams(){

        UrlMap<String, Object> params = new UrlMap<String, Object>();
        if (!TextUtils.isEmpty(connectionType)){
            params.put("connectionType", connectionType);
        }

        if (!TextUtils.isEmpty(placementId)){
            params.put("placementId", placementId);
        }

        if (numOfCampaigns != null){
            params.put("numOfCampaigns", numOfCampaigns.toString());
        }

        if (CollectionUtils.isNotEmpty(cachedCampaignIds)){
            for (String cachedCampaignId : cachedCampaignIds) {
                if (!TextUtils.isEmpty(cachedCampaignId)){
                    params.put("cachedCampaignIds", cachedCampaignId);
                }
            }
        }
        return params;
    }
}
