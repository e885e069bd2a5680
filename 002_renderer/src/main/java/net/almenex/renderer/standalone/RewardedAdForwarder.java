/*
 * Forwards every interstitial callback unchanged to the listener currently set on the owning
 * MNetRewardedAd. Each method reads rewardedAd.listener at call time, so a listener set or
 * replaced after construction receives later events. Events that arrive while the listener is null
 * are dropped with no queueing.
 */
package net.almenex.renderer.standalone;

import net.almenex.renderer.MNetAdError;
import net.almenex.renderer.MNetAdEvent;

/** Internal implementation of `MNetInterstitial.Listener` used by `MNetRewardedAd`. */
public final class RewardedAdForwarder  implements MNetInterstitial.Listener {
    public final MNetRewardedAd rewardedAd;
    
    public RewardedAdForwarder(MNetRewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }

    @Override 
    public final void onAdLoaded() {
        
        MNetRewardedAd.Listener listener;
        
        // Copying the field into a local means the null check and the call use the same reference,
        // even if the field changes in between.
        if ((listener = this.rewardedAd.listener) != null) {
            listener.onAdLoaded();
            return;
        } 
        
    } 

    @Override 
    public final void onAdDisplayed() {
        
        MNetRewardedAd.Listener listener;
        
        if ((listener = this.rewardedAd.listener) != null) {
            listener.onAdDisplayed();
            return;
        } 
        
    } 

    @Override 
    public final void onAdFailed(MNetAdError error) {
        MNetRewardedAd.Listener listener;
        
        // The error object is passed through exactly as received, without wrapping.
        if ((listener = this.rewardedAd.listener) != null) {
            listener.onAdFailed(error);
            return;
        } 
    }

    @Override 
    public final void onAdClicked() {
        
        MNetRewardedAd.Listener listener;
        
        if ((listener = this.rewardedAd.listener) != null) {
            listener.onAdClicked();
            return;
        } 
        
    } 

    @Override 
    public final void onAdDismissed() {
        
        MNetRewardedAd.Listener listener;
        
        if ((listener = this.rewardedAd.listener) != null) {
            listener.onAdDismissed();
            return;
        } 
        
    } 

    @Override 
    public final void onUserEarnedReward() {
        
        MNetRewardedAd.Listener listener;
        
        // Reward notifications are also dropped when no listener is set, so a listener set late
        // misses any earlier reward.
        if ((listener = this.rewardedAd.listener) != null) {
            listener.onUserEarnedReward();
            return;
        } 
        
    } 

    @Override 
    public final void onAdEvent(MNetAdEvent event) {
        MNetRewardedAd.Listener listener;
        
        if ((listener = this.rewardedAd.listener) != null) {
            listener.onAdEvent(event);
            return;
        } 
        
    } 
}
