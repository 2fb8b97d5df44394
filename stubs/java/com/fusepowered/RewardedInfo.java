/* Stand-in for the Fuse SDK's reward of an ad zone (the service can't be had here). */
package com.fusepowered;

public class RewardedInfo {
    public String rewardItem;
    public int rewardAmount;

    public RewardedInfo(String rewardItem, int rewardAmount) {
        this.rewardItem = rewardItem;
        this.rewardAmount = rewardAmount;
    }
}
