package velverix.activitysdk;

/**
 * The flags an app hands to Api.startContext: analytics tracking, rule-engine events and
 * debugging. Api saves them and getSdkConfigInfo gives them back.
 */
public class SdkConfig {
    private boolean analyticsTrackingAllowed;
    private boolean ruleEngineEventAllowed;
    private boolean debuggingAllowed;

    public boolean getAnalyticsTrackingStateAllowed() {
        return analyticsTrackingAllowed;
    }

    public void setAnalyticsTrackingAllowedState(boolean allowed) {
        analyticsTrackingAllowed = allowed;
    }

    public boolean getRuleEngineEventAllowedState() {
        return ruleEngineEventAllowed;
    }

    public void setRuleEngineEventStateAllowed(boolean allowed) {
        ruleEngineEventAllowed = allowed;
    }

    public boolean getDebuggingStateAllowed() {
        return debuggingAllowed;
    }

    public void setDebuggingStateAllowed(boolean allowed) {
        debuggingAllowed = allowed;
    }
}
