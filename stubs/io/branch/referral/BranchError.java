/*
 * Stand-in for Branch's BranchError (the real one describes a failed call to Branch's attribution
 * servers): the error an init listener receives; the Branch stand-in only makes one when it cannot
 * build the referral data.
 */
package io.branch.referral;

public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }
}
