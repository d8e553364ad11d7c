/*
 * Runtime permissions of one source: a request for some permissions, or this app's settings page.
 */
package com.belberio.permission.runtime;

import androidx.annotation.NonNull;

import com.belberio.permission.source.Source;

public class RuntimeOption {

    private final Source mSource;

    public RuntimeOption(Source source) {
        this.mSource = source;
    }

    public PermissionRequest permission(@NonNull String... permissions) {
        return new LRequest(mSource).permission(permissions);
    }

    public PermissionRequest permission(@NonNull String[]... groups) {
        return new LRequest(mSource).permission(groups);
    }

    public Setting setting() {
        return new Setting(mSource);
    }
}
