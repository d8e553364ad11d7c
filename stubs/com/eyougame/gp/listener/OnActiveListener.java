/*
 * Stand-in for the Eyou SDK's service-info listener.
 */
package com.eyougame.gp.listener;

public interface OnActiveListener {
    void onSuccess(boolean isFBshow, boolean isMorePayShow, boolean isFbEffectShow, boolean isEvaluationShow);
}
