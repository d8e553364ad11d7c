/*
 * Stand-in for the Eyou SDK's payment parameters: the public fields the game fills in.
 */
package com.eyougame.gp.model;

public class PayParam {
    public String sdkuid;
    public String serverId;
    public String roleid;
    public String product;
    public String googleSku;
    public String amount;
    public String cpOrderId;

    @Override
    public String toString() {
        return "sdkuid=" + sdkuid + " serverId=" + serverId + " roleid=" + roleid + " product=" + product
                + " googleSku=" + googleSku + " amount=" + amount + " cpOrderId=" + cpOrderId;
    }
}
