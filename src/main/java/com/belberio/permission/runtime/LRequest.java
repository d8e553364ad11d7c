/*
 * Collects permission names and checks them in a TaskExecutor task built on the source's context.
 * When the task finishes, it reports either success with the whole filtered list or failure with
 * only the denied names. permission(...) must be called before start, because mPermissions is only
 * built there. Each permission call replaces the earlier list rather than adding to it.
 */
package com.belberio.permission.runtime;

import androidx.annotation.NonNull;

import com.belberio.permission.checker.PermissionChecker;
import com.belberio.permission.checker.StrictChecker;
import com.belberio.permission.source.Source;
import com.belberio.permission.task.TaskExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Permission request.</p>
 */
class LRequest extends BaseRequest {

    /**
     * Shared by every LRequest and passed to getDeniedPermissions on each start.
     */
    private static final PermissionChecker STRICT_CHECKER = new StrictChecker();

    private Source mSource;
    private List<String> mPermissions;

    LRequest(Source source) {
        super(source);
        this.mSource = source;
    }

    @Override
    public PermissionRequest permission(@NonNull String... permissions) {
        mPermissions = new ArrayList<>();
        mPermissions.addAll(Arrays.asList(permissions));
        return this;
    }

    @Override
    public PermissionRequest permission(@NonNull String[]... groups) {
        mPermissions = new ArrayList<>();
        // Groups are flattened in order, so {A,B},{C} gives [A,B,C]; duplicates are kept.
        for (String[] group : groups) {
            mPermissions.addAll(Arrays.asList(group));
        }
        return this;
    }

    @Override
    public void start() {

        // The filtered list replaces the original, so the success callback receives the filtered
        // names.
        mPermissions = filterPermissions(mPermissions);

        new TaskExecutor<List<String>>(mSource.getContext()) {
            @Override
            protected List<String> doInBackground(Void... params) {
                return getDeniedPermissions(STRICT_CHECKER, mSource, mPermissions);
            }

            @Override
            protected void onFinish(List<String> deniedPermissions) {
                // Success only when nothing is denied; on failure just the denied subset is passed
                // on.
                if (deniedPermissions.isEmpty()) {
                    callbackSucceed(mPermissions);
                } else {
                    callbackFailed(deniedPermissions);
                }
            }
        }.execute();
    }
}
