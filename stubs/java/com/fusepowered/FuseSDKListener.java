/* Stand-in for the Fuse SDK's listener (the service can't be had here): what FuseSDK calls. */
package com.fusepowered;

public interface FuseSDKListener {
    /**
     * Only the callbacks this FuseSDK calls; the SDK's listener declares many more.
     */
    void sessionStartReceived();
    void gameConfigurationReceived();
    void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo);
    void adWillClose();
    void adFailedToDisplay();
}
