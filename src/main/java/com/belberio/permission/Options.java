/*
 * What AndPermission.with gives: the kinds of request that can be made from one source.
 */
package com.belberio.permission;

import com.belberio.permission.runtime.RuntimeOption;
import com.belberio.permission.source.Source;

public class Options {

    private final Source mSource;

    Options(Source source) {
        this.mSource = source;
    }

    public RuntimeOption runtime() {
        return new RuntimeOption(mSource);
    }
}
