/*
 * Pairs the account and device profiles behind a revision. The setters pass each value through its
 * class's normalize before storing it.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.DeviceProfile;

public class RevisionMetadata {

    private AccountProfile account;

    private DeviceProfile device;

    public RevisionMetadata() {
    }

    public AccountProfile getAccount() {
        return account;
    }

    public DeviceProfile getDevice() {
        return device;
    }

    /**
     * Stores what AccountProfile.normalize returns, not the argument itself; setDevice does the
     * same with DeviceProfile.normalize.
     */
    public void setAccount(AccountProfile account) {
        account = AccountProfile.normalize(account);
        this.account = account;
    }

    public void setDevice(DeviceProfile device) {
        device = DeviceProfile.normalize(device);
        this.device = device;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RevisionMetadata{");
        sb.append("account=").append(account);
        sb.append(", device=").append(device);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Assigns both fields directly, skipping the normalize step that the setters apply.
     */
    public RevisionMetadata(String anyArgument) {
        this.account = new AccountProfile(anyArgument);
        this.device = new DeviceProfile(anyArgument);
    }

    /**
     * Goes through the setters, so both values pass through normalize, whether null or not.
     */
    public RevisionMetadata(AccountProfile account, DeviceProfile device) {
        setAccount(account);
        setDevice(device);
    }
}
