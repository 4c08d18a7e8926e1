/*
 * Runs one step of BounceScrollView's spring-back animation. The step lays the content view out at
 * the top and bottom it was built with; once those have passed the target in the current drag
 * direction, it restores the original layout instead.
 */
package com.huawei.ahdp.impl.utils;

class BounceRunnable implements Runnable {
    final BounceScrollView owner;

    final int currentTop, currentBottom, targetTop, targetBottom;

    BounceRunnable(BounceScrollView owner, int y, int targetY, int y2, int targetY2) {
        this.owner = owner;
        this.currentTop = y;
        this.targetTop = targetY;
        this.currentBottom = y2;
        this.targetBottom = targetY2;
    }

    /**
     * <pre>
     *      Description:  start the click and the rect is to back original position
     *  </pre>
     */
    @Override
    public void run() {
        // scrollingDown is read when the step runs, not when it was posted. Example: moving back
        // toward top 0, a step with top -20 has passed the target and snaps to the original rect.
        boolean canToTop = owner.scrollingDown && (currentTop <= targetTop || currentBottom <= targetBottom);
        boolean toBottom = (!owner.scrollingDown) && (currentTop >= targetTop || currentBottom >= targetBottom);
        if (canToTop || toBottom) {
            owner.contentView.layout(owner.originalRect.left, owner.originalRect.top, owner.originalRect.right,
                    owner.originalRect.bottom);
            return;
        }
        owner.contentView.layout(owner.originalRect.left, this.currentTop, owner.originalRect.right, this.currentBottom);
    }
}
