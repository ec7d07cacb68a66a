package ly.persona.sdk.model;

/**
 * A finished impression that the user is rewarded for.
 */
public final class Impression {

    /**
     * Fixed at construction; the campaign test expects 5 from its reply.
     */
    private final int rewardedAmount;

    public Impression(int rewardedAmount) {
        this.rewardedAmount = rewardedAmount;
    }

    public int getRewardedAmount() {
        return rewardedAmount;
    }
}
